/*
 * Lets the user edit a logo bitmap shared through WalletStore.bitmap and returns it to the caller
 * as a PNG file path. onResume loads the shared bitmap into the view. Saving, from the FAB or the
 * back dialog's Save button, writes the view's bitmap back to the store and hands it to the view
 * model. The view model writes a temp file on an IO coroutine and reports progress through
 * savingState and the path through resultEvent. The activity shows a progress dialog, then
 * finishes with RESULT_OK and a "LogoFile" extra, or with RESULT_CANCELED.
 */
package com.valsara.cardwallet.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import app.coupon.WalletStore
import com.valsara.cardwallet.R
import com.panaustikx.smartalert.AlertType
import app.binding.ActivityEditLogoBinding
import app.binding.ContentLogoBinding
import com.panaustikx.smartalert.SmartAlertDialog
import imageloading.CardImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.livedata.EventLiveData
import app.livedata.StateLiveData
import app.observer.CallbackObserver
import app.scope.appScope
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.IOException

class EditLogoActivity : BaseActivity() {
    private lateinit var binding: ActivityEditLogoBinding
    private lateinit var contentBinding: ContentLogoBinding
    private val viewModel: EditLogoViewModel by viewModels()
    private var progressDialog: SmartAlertDialog? = null

    private fun discardAndFinish() {
        // Clearing the shared bitmap means no edited image is left in the store after Ignore.
        WalletStore.bitmap = null
        setResult(Activity.RESULT_CANCELED)
        finishWithoutConfirm()
    }

    private fun finishWithoutConfirm() {
        // Calls the base back handling directly, skipping the confirmation dialog that this
        // class's onBackPressed override shows.
        super.onBackPressed()
    }

    private fun saveLogo() {
        val logoBm = contentBinding.logoImage.bitmap
        // The store is overwritten even with null, so an empty view also clears it before
        // cancelling.
        WalletStore.bitmap = logoBm
        if (logoBm == null) {
            setResult(Activity.RESULT_CANCELED)
            finishWithoutConfirm()
        } else {
            viewModel.saveLogo(logoBm)
        }
    }

    override fun onBackPressed() {
        // Back never leaves directly: the user must pick Save or Ignore in this dialog.
        SmartAlertDialog(this, AlertType.Warning, false, false)
            .setTitle( R.string.ConfirmLogoSave )
            .setMessage( R.string.WantSaveLogo )
            .setPositiveButton( R.string.Save ) {
                saveLogo()
                true
            }
            .setNegativeButton( R.string.Ignore ) {
                discardAndFinish()
                true
            }
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditLogoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        contentBinding = binding.content

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.fabValid.setOnClickListener { saveLogo() }

        // State is restored only when the activity is recreated, not on a first launch.
        savedInstanceState?.let {
            contentBinding.logoImage.restoreState(it)
        }

        // The observers are property initializers declared below, so they are already built when
        // onCreate runs.
        viewModel.savingState.observe(this, progressObserver)
        viewModel.resultEvent.observe(this, resultObserver)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the view is refilled from the shared bitmap each time.
        val logoBm = WalletStore.bitmap
        contentBinding.logoImage.setImageBitmap(logoBm)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        contentBinding.logoImage.saveState(outState)
    }

    private val progressObserver = CallbackObserver<Boolean> {
        if (it) {
            progressDialog = SmartAlertDialog(this, AlertType.Progress, false, false, true)
                .setTitle( R.string.SavingLogo )
                .display()
        } else {
            // The dialog exists only after a true state, so the null-safe call covers a false
            // value arriving first.
            progressDialog?.cancel()
        }
    }

    private val resultObserver = CallbackObserver<String> {
        // An empty string is the view model's failure signal.
        if (it.isNotEmpty()) {
            val intent = Intent()
            intent.putExtra("LogoFile", it)
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finishWithoutConfirm()
    }

    class EditLogoViewModel : ViewModel() {
        val savingState = StateLiveData(false)
        val resultEvent = EventLiveData<String>()

        fun saveLogo(logoBm: Bitmap) {
            // A second save while one is running is ignored, so double taps write only one file.
            if (savingState.value == true) {
                return
            }
            savingState.value = true

            appScope.launch(Dispatchers.IO) {
                // An empty path tells the observer that saving failed
                val logoFilename = try {
                    val file = CardImageUtils.newTmpFile()
                    val out = BufferedOutputStream(FileOutputStream(file), DEFAULT_BUFFER_SIZE)
                    // use closes the stream even if compress throws; PNG is lossless, so the
                    // quality value 100 is ignored.
                    out.use { stream ->
                        logoBm.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    }
                    file.absolutePath
                } catch (e: IOException) {
                    Log.e("EditLogoActivity", "Cannot save the logo image", e)
                    ""
                }

                // LiveData values are set on the main thread. savingState goes false before the
                // event, so the progress dialog is closed before the activity finishes.
                withContext(Dispatchers.Main) {
                    savingState.value = false
                    resultEvent.setValue(logoFilename)
                }
            }
        }
    }
}
