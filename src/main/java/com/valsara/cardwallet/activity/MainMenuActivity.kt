/*
 * Base activity for screens with a navigation drawer: it handles the drawer menu, importing and
 * exporting the card database through the system document picker, and a coffee-cup button whose
 * visibility depends on CoffeeCupManager. An import or export goes from a menu item to a confirm
 * dialog, then to a launcher whose callback only records a Uri or failure text; onResume later
 * consumes that record and calls the ImportExportViewModel. The view model's statusMessage drives
 * a progress dialog and its result drives a success or error dialog. Subclasses supply
 * refreshContent, and coroutineScope is shared by every launch here until onDestroy cancels it.
 */
package com.valsara.cardwallet.activity

import com.panaustikx.smartalert.SmartAlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import app.bdd.CardModel
import coffee.CoffeeCupManager
import com.google.android.material.navigation.NavigationView
import com.valsara.cardwallet.R
import com.panaustikx.smartalert.AlertType
import app.binding.ActivityMainBinding
import databinding.NavHeaderMainBinding
import impexp.ExportFile
import impexp.ImportExportViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.observer.CallbackObserver
import screen.ScreenSetup
import tools.AboutDialog

/**
 * Base class for the activities with the navigation drawer menu.
 */
abstract class MainMenuActivity : AppCompatActivity(),
    DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onCreate from CardModel.get, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var model: CardModel

    protected lateinit var binding: ActivityMainBinding
    private lateinit var headerBinding: NavHeaderMainBinding

    /**
     * MainScope runs on the main dispatcher, so coroutines launched here may touch views directly;
     * onDestroy cancels it.
     */
    protected val coroutineScope = MainScope()
    /**
     * Obtained through viewModels(), so it outlives configuration changes and keeps an import or
     * export and its LiveData across recreation.
     */
    protected val viewModel: ImportExportViewModel by viewModels()

    private var progressDialog: SmartAlertDialog? = null
    /**
     * Each non-null message opens a new progress dialog and stores it in progressDialog; a null
     * message cancels only the dialog stored there, which is the one from the latest non-null
     * message.
     */
    private val progressObserver = Observer<String?> { message ->
        if (message != null) {
            progressDialog = SmartAlertDialog(this, AlertType.Progress, false, false, true)
                .setMessage(message)
                .display()
        } else {
            progressDialog?.cancel()
        }
    }
    /**
     * Both branches map errorMessage the same way: null means success with a formatted file-name
     * message, an empty string means no dialog at all, and any other text is shown as the error.
     * For example, a successful import of "cards.bdd" formats ImportOk with that name and shows a
     * success dialog that dismisses itself after 3000 ms.
     */
    private val resultObserver = CallbackObserver<ImportExportViewModel.ImportExportResult> { result ->
        val error = result.errorMessage
        var message = ""
        if (result.importing) {
            val dialog = if (error == null) {
                message = String.format(getString(R.string.ImportOk), result.fileName)
                SmartAlertDialog(this, AlertType.Success, true, true)
                    .setTitle(R.string.success)
                    .setAutoDismiss(3000L)
            } else if ("" == error) {
                null
            } else {
                message = error
                SmartAlertDialog(this, AlertType.Error, true, true)
                    .setTitle(R.string.error)
            }
            dialog?.setMessage(message)?.setPositiveButton(R.string.close, null)?.show()
            // Content is refreshed after every import result, whether it succeeded, failed or was
            // silent; exports never refresh.
            this.refreshContent()
        } else {
            val dialog = if (error == null) {
                message = String.format(getString(R.string.ExportOk), result.fileName)
                SmartAlertDialog(this, AlertType.Success, true, true)
                    .setTitle(R.string.success)
                    .setAutoDismiss(3000L)
            } else if ("" == error) {
                null
            } else {
                message = error
                SmartAlertDialog(this, AlertType.Error, true, true)
                    .setTitle(R.string.error)
            }
            dialog?.setMessage(message)?.setPositiveButton(R.string.close, null)?.show()
        }
    }

    /**
     * Replaces the MIME type set by OpenDocument with application/octet-stream and adds
     * CATEGORY_OPENABLE, so the picker offers only files that can be opened as a stream.
     */
    private object ImportDocumentContract : ActivityResultContracts.OpenDocument() {
        override fun createIntent(context: Context, input: Array<String>): Intent {
            return super.createIntent(context, input)
                .setType("application/octet-stream")
                .addCategory(Intent.CATEGORY_OPENABLE)
        }
    }

    /**
     * Same adjustment for CreateDocument; the input string becomes the suggested file name.
     */
    private object ExportDocumentContract : ActivityResultContracts.CreateDocument() {
        override fun createIntent(context: Context, input: String): Intent {
            return super.createIntent(context, input)
                .setType("application/octet-stream")
                .addCategory(Intent.CATEGORY_OPENABLE)
        }
    }

    /**
     * Launcher callbacks only fill these fields; onResume reads and clears them, so the actual
     * import or export starts from onResume.
     */
    private var pendingImportUri: Uri? = null
    private var pendingExportUri: Uri? = null
    private var pendingMessage: String? = null

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. A null Uri, as when the picker is left without a choice, becomes
     * ImportFail text for onResume to toast.
     */
    val importLauncher = registerForActivityResult(ImportDocumentContract) {
        if (it != null) {
            pendingImportUri = it
        } else {
            pendingMessage = getString(R.string.ImportFail)
        }
    }

    /**
     * Same pattern for export: a chosen Uri is kept for onResume, while a null one queues
     * ExportFail text.
     */
    val exportLauncher = registerForActivityResult(ExportDocumentContract) {
        if (it != null) {
            pendingExportUri = it
        } else {
            pendingMessage = getString(R.string.ExportFail)
        }
    }

    /**
     * Shows a dialogue to confirm BDD export.
     */
    private fun showExportDialog() {
        SmartAlertDialog(this, AlertType.CustomImage, true, true, false)
            .withImage(R.drawable.upload)
            .setTitle(R.string.Export)
            .setMessage(getString(R.string.SelExportHint))
            .setPositiveButton(R.string.Continue) {
                // ExportFile.defaultName() is only the suggested name; the user may change it in
                // the picker.
                exportLauncher.launch(ExportFile.defaultName())
                true
            }
            .display()
    }

    /**
     * Shows a dialogue to confirm BDD import.
     */
    private fun showImportDialog() {
        SmartAlertDialog(this, AlertType.CustomImage, true, true, false)
            .withImage(R.drawable.download)
            .setTitle(R.string.Import)
            .setMessage(getString(R.string.SelImportHint))
            .setPositiveButton(R.string.Continue) {
                // The MIME array passed here is replaced by the contract's setType call.
                importLauncher.launch(arrayOf("application/octet-stream"))
                true
            }
            .display()
    }

    override fun onDrawerStateChanged(newState: Int) {
        // STATE_SETTLING occurs when the drawer starts moving to open or close. Coffee
        // availability is checked again each time, and the header logo is shown with a fresh click
        // listener or hidden.
        if (newState == DrawerLayout.STATE_SETTLING) {
            this.coroutineScope.launch {
                val canGiveCoffee = CoffeeCupManager.get(application).canGiveACoffeeCupU()
                val headerLogo = headerBinding.appBar

                if (canGiveCoffee) {
                    headerBinding.appBar.setOnClickListener {
                        // The drawer is closed before giving coffee so the following flow is not
                        // hidden behind it.
                        binding.drawerLayout.closeDrawer(GravityCompat.START)
                        coroutineScope.launch {
                            CoffeeCupManager.get(application).giveCoffeeU(this@MainMenuActivity)
                        }
                    }
                    headerLogo.visibility = View.VISIBLE
                } else {
                    headerLogo.visibility = View.GONE
                }
            }
        }
    }

    override fun onDrawerOpened(drawerView: View) {

    }

    override fun onDrawerClosed(drawerView: View) {
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    /**
     * Handles navigation menu selection.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Display type 0 shows the card details, 1 shows the icons.
        when (item.itemId) {
            R.id.nav_detail -> {
                // The mode is changed only when it differs, which avoids a refresh when the item
                // for the current mode is picked again.
                if (model.displayType != 0) {
                    this.model.setDisplayType(0)
                    refreshContent()
                }
            }
            R.id.nav_icon -> {
                if (model.displayType != 1) {
                    this.model.setDisplayType(1)
                    refreshContent()
                }
            }
            R.id.nav_export -> {
                showExportDialog()
            }
            R.id.nav_import -> {
                showImportDialog()
            }
            R.id.nav_rate -> {
                RateLinkResolver.openStorePage(this) { R.string.store_uri_g }
            }
            R.id.nav_share -> {
                // ACTION_SEND with text/plain lets any app that accepts plain text receive the
                // share message.
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, getString(R.string.thisAppRocks))
                    type = "text/plain"
                }
                startActivity(sendIntent)
            }
            R.id.nav_about -> {
                AboutDialog.show(
                    this, getString(R.string.app_version), 2015, R.string.PrivacyURL, R.string.AboutCredits
                )
            }
        }
        // Every item, handled or not, closes the drawer and returns true so the selection is shown
        // as handled.
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Back keys interrupted when the left hand drawer is being displayed.
     */
    override fun onBackPressed() {
        // An open drawer takes the back press, so leaving the activity needs a second press.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ScreenSetup.configure is called only on API 27 (O_MR1) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ScreenSetup.configure(this)
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The header is the first header view of the NavigationView and is bound separately
        // because it is not part of ActivityMainBinding.
        val headerView = binding.navView.getHeaderView(0)
        headerBinding = NavHeaderMainBinding.bind(headerView)

        setSupportActionBar(binding.appBar.toolbar)
        val toggle = ActionBarDrawerToggle(
            this, binding.drawerLayout, binding.appBar.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )

        // The toggle is a drawer listener that animates the toolbar icon; syncState matches the
        // icon to the drawer's current state.
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        binding.navView.setNavigationItemSelectedListener(this)
        model = CardModel.get(this)

        // Both observers are tied to this activity's lifecycle, so they only fire while it is at
        // least started.
        viewModel.statusMessage.observe(this, progressObserver)
        viewModel.result.observe(this, resultObserver)
    }

    /**
     * Cancels the coroutines started by this activity.
     */
    override fun onDestroy() {
        // Cancels coroutines still waiting on CoffeeCupManager so they cannot touch views after
        // destruction.
        this.coroutineScope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Visibility of the coffee cup is rechecked on every resume, so it follows changes made
        // while the activity was paused.
        this.coroutineScope.launch {

            val canGiveCoffee = CoffeeCupManager.get(application).canGiveACoffeeCupU()
            val mainLogo = binding.appBar.coffeeCup

            if (canGiveCoffee) {

                binding.appBar.coffeeCup.setOnClickListener {
                    coroutineScope.launch {
                        CoffeeCupManager.get(application).giveCoffeeU(this@MainMenuActivity)
                    }
                }
                mainLogo.visibility = View.VISIBLE
            } else {
                mainLogo.visibility = View.GONE
            }
        }

        // Each pending value is read and cleared before use, so a later resume does not repeat it.
        // The order is message, then export, then import, and each early return lets only one run
        // per resume; for example, a cancelled import picker only shows ImportFail as a toast.
        val message = pendingMessage
        pendingMessage = null
        if (message != null) {
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
            return
        }

        val exportUri = pendingExportUri
        pendingExportUri = null
        if (exportUri != null) {
            this.viewModel.exportBddU(this, exportUri)
            return
        }

        val importUri = pendingImportUri
        pendingImportUri = null
        if (importUri != null) {
            this.viewModel.importBddU(this, importUri)
        }
    }

    /** Monitors state of left hand drawer. */
    override fun onStart() {
        super.onStart()
        // Closing the drawer here means the activity never comes back into view with the drawer
        // left open.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        }
        // Added here and removed in onStop so the activity is registered once per visible period
        // and gets no drawer events while stopped.
        binding.drawerLayout.addDrawerListener(this)
    }

    /** Stops monitoring state of left hand drawer. */
    override fun onStop() {
        super.onStop()
        binding.drawerLayout.removeDrawerListener(this)
    }

    /** Forces an immediate refresh of the current display. */
    abstract fun refreshContent()
}
