/*
 * Edits a stored card, or creates one when no card id is passed, using this activity's own intent
 * as a working store. onCreate restores the typed name, owner, logo flag and expiry after a
 * restart. onResume then rebuilds the screen from the intent extras and the stored card. The scan
 * and logo screens write their results back into the intent, so the next onResume shows them.
 * Saving copies the fields into a CardRecord for CardModel.updateCard; saving and discarding both
 * leave through discardAndExitUnsaved, which removes any pending logo file.
 */
package com.valsara.cardwallet.activity

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import com.valsara.cardwallet.R
import com.panaustikx.smartalert.AlertType
import format.DateFormats
import navigation.ActivityRouter
import kotlinx.coroutines.launch
import app.binding.CardDetailsBinding
import com.panaustikx.smartalert.SmartAlertDialog
import app.bdd.CardModel
import model.CardRecord
import app.coupon.WalletStore
import imageloading.BarCodeUtils
import imageloading.CardImageUtils
import java.io.File
import java.util.Calendar
import java.util.Date

class EditCardActivity : BaseActivity() {
    /**
     * Negative means a new card; read again from REQEXTRA_CARD_ID on every onResume.
     */
    private var cardId: Int = -1
    private var cardName: String = ""
    private var cardOwner: String = ""
    /**
     * True once the user picked a new logo or confirmed deleting the stored one; saveCard only
     * touches the card's picture when this is set.
     */
    private var logoEdited: Boolean = false
    /**
     * The logo shown. When logoEdited is set, this is the pending file, or null for a confirmed
     * deletion. Otherwise it is the stored card's file.
     */
    private var logoFile: File? = null
    /**
     * Expiry in epoch millis; any negative value means no expiry and shows as empty text.
     */
    private var expireDate: Long = -1
    /**
     * Whether expireDate holds the stored card's expiry or the user's choice, so -1 is not read
     * again as not loaded.
     */
    private var expireLoaded: Boolean = false

    companion object {
        private const val TAG = "EditCardActivity"
        private const val ARG_CARD_NAME = "CardName"
        private const val ARG_CARD_OWNER = "CardOwner"
        private const val ARG_LOGO_EDITED = "LogoEdited"
        private const val ARG_EXPIRE_DATE = "ExpireDate"
        private const val REQEXTRA_CARD_ID = "CardID"
        private const val REQEXTRA_CARD_NUMBER = "CardNumber"
        private const val REQEXTRA_CARD_TYPE = "CardType"
        private const val REQEXTRA_VIEW_INDEX = "ViewIndex"
        private const val RESEXTRA_LOGO_FILE = "LogoFile"
        private const val RESEXTRA_2D_CODE = "2dCode"
    }

    private lateinit var model: CardModel
    private lateinit var binding: app.binding.ActivityEditCardBinding
    private lateinit var contentBinding: CardDetailsBinding

    /**
     * Opens the scan screen with the number and code type currently in the fields.
     */
    private val scanLauncher = registerForActivityResult(
        object: ActivityResultContract<Any?, Intent?>() {
            override fun createIntent(context: Context, input: Any?): Intent {
                return Intent(this@EditCardActivity, ActivityRouter.scanActivity()).apply {
                    putExtra(REQEXTRA_CARD_NUMBER, contentBinding.cardNumber.text.toString())
                    putExtra(REQEXTRA_CARD_TYPE, contentBinding.codeBarType.text.toString())
                }
            }

            override fun parseResult(resultCode: Int, intent: Intent?): Intent? {
                // Cancelled or data-less results become null, which onScanResult ignores.
                return if (resultCode == RESULT_OK && intent != null) intent else null
            }
        }
    ) {
        onScanResult(it)
    }

    private val logoLauncher = registerForActivityResult(
        object: ActivityResultContract<Any?, Intent?>() {
            override fun createIntent(context: Context, input: Any?): Intent {
                return Intent(this@EditCardActivity, EditLogoActivity::class.java)
            }

            override fun parseResult(resultCode: Int, intent: Intent?): Intent? {
                return if (resultCode == RESULT_OK && intent != null) intent else null
            }
        }
    ) {
        onLogoResult(it)
    }

    /**
     * The callback receives true only when the permission screen returns RESULT_OK with an intent.
     */
    private val permissionLauncher = registerForActivityResult(
        object : ActivityResultContract<Any?, Boolean>() {
            override fun createIntent(context: Context, input: Any?): Intent {
                return Intent(this@EditCardActivity, ActivityRouter.permissionActivity())
            }
            override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
                return resultCode == RESULT_OK  && intent != null
            }
            }
    ) {
        onPermissionResult(it)
    }

    private fun onScanClick(view: View?) {
        // Captures the typed name and owner into fields before leaving, so onResume does not
        // replace them with the stored card's values.
        trimInputs()
        scanLauncher.launch(null)
    }


    private fun onLogoClick(view: View?) {
        trimInputs()
        // The logo editor is reached only through the permission screen; see onPermissionResult.
        permissionLauncher.launch(null)
    }

    private fun onLogoActionClick(view: View?) {
        toggleLogoDeletion()
    }

    private fun onExpireClick(view: View?) {
        showExpireDatePicker()
    }

    /**
     * Blank names are saved as the NoName string, the same substitution onBackPressed makes before
     * comparing.
     */
    private fun saveCard() {
        trimInputs()
        if (cardName == "") {
            cardName = getString(R.string.NoName)
        }
        // A new card starts as CardRecord(-1); if the stored card is gone, the error toast is
        // shown and nothing is written.
        var card: CardRecord? = if (cardId >= 0) model.getCardById(cardId) else CardRecord(-1)

        if (card != null) {
            card.title = cardName
            card.number = contentBinding.cardNumber.text.toString()
            card.format = contentBinding.codeBarType.text.toString()
            card.owner = cardOwner
            card.validity = expireDate
            // Written into this activity's own intent, not into a separate result intent.
            intent.putExtra(
                RESEXTRA_2D_CODE,
                BarCodeUtils.isTwoDimensional(card.format)
            )
            // The old picture file is deleted first. A null logoFile then clears the path, and a
            // pending file is moved into a fresh picture file. If renameTo fails, filePath keeps
            // its old value.
            if (logoEdited) {
                val currFile = card.file
                if (currFile != null && !currFile.delete()) {
                    Log.w(TAG, "Cannot delete file $currFile")
                }
                if (logoFile == null) {
                    card.filePath = null
                } else {
                    val newFile = CardImageUtils.newPictFile(this)
                    if ((logoFile as File).renameTo(newFile)) {
                        card.filePath = newFile.absolutePath
                    }
                }
            }
            // Only new cards get a sort position. A missing or negative REQEXTRA_VIEW_INDEX
            // becomes 0: for example, no extra gives -1, which is stored as 0.
            if (cardId < 0) {
                var newIndex = intent.getIntExtra(
                    REQEXTRA_VIEW_INDEX,
                    -1
                )
                if (newIndex < 0) newIndex = 0
                card.sortIndex = newIndex
            }
            model.updateCard(card)
        } else {
            Toast.makeText(this, getString(R.string.ErrorSaveCard), Toast.LENGTH_LONG).show()
        }
        // Leaves through the helper rather than onBackPressed, so the unsaved-changes dialog is
        // not raised after saving.
        discardAndExitUnsaved()
    }

    private fun trimInputs() {
        // Drops leading and trailing characters at or below a space, control characters included:
        // "  Bob\t" becomes "Bob".
        cardName = contentBinding.cardName.text.toString().trim { it <= ' ' }
        cardOwner = contentBinding.cardOwner.text.toString().trim { it <= ' ' }
    }

    /**
     * Stores the scanned number and type as request extras so the onResume that follows the scan
     * screen puts them in the fields.
     */
    private fun onScanResult(result: Intent?) {
        if (result != null) {
            intent.putExtra(
                REQEXTRA_CARD_NUMBER,
                result.getStringExtra(REQEXTRA_CARD_NUMBER)
            )
            intent.putExtra(
                REQEXTRA_CARD_TYPE,
                result.getStringExtra(REQEXTRA_CARD_TYPE)
            )
        }
    }

    private fun updateExpireText() {
        val txt = if (expireDate < 0) "" else DateFormats.dateFormat().format(Date(expireDate))
        contentBinding.expire.text = txt
    }


    private fun onPermissionResult(result: Boolean) {
        // The logo editor opens only when permission was granted and WalletStore.bitmap is already
        // set; otherwise nothing happens.
        if (result && WalletStore.bitmap != null) {
            logoLauncher.launch(null)
        }
    }

    /**
     * Acts as undo when an edit is pending and as delete otherwise. The button must be visible for
     * either, and onResume hides it until a logo exists or an edit is pending.
     */
    private fun toggleLogoDeletion() {
        if (contentBinding.deleteLogo.visibility != View.VISIBLE) return

        // Undo: removes the pending file and its extra, then shows the stored logo again, or the
        // camera placeholder for a new card or one without a picture.
        if (logoEdited) {
            logoEdited = false
            contentBinding.deleteLogo.visibility = View.INVISIBLE
            contentBinding.deleteLogo.setImageResource(R.drawable.ic_action_discard)
            logoFile?.let {
                if (!it.delete()) Log.w(TAG, "Cannot delete file $it")
            }
            intent.removeExtra(RESEXTRA_LOGO_FILE)
            if (cardId < 0) {
                contentBinding.cardLogo.setImageResource(R.drawable.ic_action_camera)
            }
            else {
                val card = model.getCardById(cardId)
                if (card != null) {
                    logoFile = card.file
                    logoFile?.let { file ->
                        contentBinding.cardLogo.setTag(R.id.image_file_tag, file)
                        scope.launch {
                            CardImageUtils.displayBitmapWhenReady(card, contentBinding.cardLogo)
                        }
                        contentBinding.deleteLogo.visibility = View.VISIBLE
                    } ?: contentBinding.cardLogo.setImageResource(R.drawable.ic_action_camera)
                }
            }
            return
        }

        // Delete only marks the logo. The stored file stays until saveCard, and the button
        // switches to the undo icon.
        SmartAlertDialog(this, AlertType.Warning, false, false)
            .setTitle(R.string.ConfirmLogoDelete)
            .setMessage(R.string.AreYouSureLogo)
            .setPositiveButton(R.string.Delete) {
                logoEdited = true
                logoFile = null
                contentBinding.cardLogo.setImageResource(R.drawable.ic_action_camera)
                contentBinding.deleteLogo.visibility = View.VISIBLE
                contentBinding.deleteLogo.setImageResource(R.drawable.ic_action_undo)
                true
            }
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }

    /**
     * Records the edited file's path as an extra; onResume turns it into logoFile because
     * logoEdited is now set.
     */
    private fun onLogoResult(result: Intent?) {
        if (result != null) {
            logoEdited = true
            intent.putExtra(
                RESEXTRA_LOGO_FILE,
                result.getStringExtra(RESEXTRA_LOGO_FILE)
            )
        }
    }

    private fun showExpireDatePicker() {
        // Starts from the current expiry, or from now when none is set, and pins the time to
        // 12:00:00.000. Every chosen date is therefore saved at local noon: with no expiry, the
        // picker opens on today.
        val calendar = Calendar.getInstance().apply {
            if (expireDate >= 0) {
                timeInMillis = expireDate
            }
            set(Calendar.HOUR_OF_DAY, 12)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val day = calendar[Calendar.DAY_OF_MONTH]
        val month = calendar[Calendar.MONTH]
        val year = calendar[Calendar.YEAR]

        // instantiate dialog with values
        val dialog = DatePickerDialog(this, { view, year, month, day ->
            onExpireDateSet(calendar, view, year, month, day)
        }, year, month, day)
        // The neutral button lets the user remove an expiry, which the date callback alone cannot
        // do.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear") {
                dialog, which -> onExpireDateCleared(dialog, which) }
        dialog.show()
    }

    private fun onExpireDateSet(calendar: Calendar, v: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.YEAR, year)
        expireDate = calendar.timeInMillis
        updateExpireText()
    }

    private fun onExpireDateCleared(dialog: DialogInterface?, which: Int) {
        expireDate = -1
        updateExpireText()
    }

    /**
     * Deletes the pending logo file only while an edit is pending. It then calls the superclass
     * back handling directly, because this class's onBackPressed would ask about saving again.
     */
    private fun discardAndExitUnsaved() {
        if (logoEdited && logoFile != null) {
            if (!logoFile!!.delete()) {
                Log.w(TAG, "Cannot delete file $logoFile")
            }
        }
        super.onBackPressed()
    }

    /**
     * Compares the current inputs with the stored card, or with a blank CardRecord(-1) for a new
     * card, and asks to save only if something differs.
     */
    override fun onBackPressed() {
        val card = if (cardId >= 0) model.getCardById(cardId) else CardRecord(-1)
        if (card != null) {
            trimInputs()
            // The same NoName substitution as saveCard, so a blank field on a card saved under
            // that name does not count as a change.
            if (cardName == "") {
                cardName = getString(R.string.NoName)
            }
            // A pending logo change alone counts as a modification; each differing field below
            // also sets it.
            var modified: Boolean = logoEdited
            if (cardName != card.title) {
                modified = true
            }
            if (cardOwner != card.owner) {
                modified = true
            }
            if (contentBinding.cardNumber.text.toString() != card.number) {
                modified = true
            }
            if (contentBinding.codeBarType.text.toString() != card.format || modified) {
                modified = true
            }
            if (expireDate != card.validity || modified) {
                modified = true
            }

            if (modified) {
                SmartAlertDialog(this, AlertType.Warning, false, false)
                    .setTitle(R.string.ConfirmCardSave)
                    .setMessage(R.string.WantSaveCard)
                    .setPositiveButton(R.string.Save) { saveCard(); true }
                    .setNegativeButton(R.string.Ignore) { discardAndExitUnsaved(); true }
                    .show()
                return
            }
        }
        // Reached when nothing changed or the stored card no longer exists; either way the
        // activity closes without asking.
        discardAndExitUnsaved()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = app.binding.ActivityEditCardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        contentBinding = binding.content

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        model = CardModel.get(this)

        binding.fabValid.setOnClickListener { view ->
            onSaveClick(view)
        }

        // Restored values mark the expiry as loaded, so onResume keeps a restored or cleared
        // expiry instead of reading the stored one.
        savedInstanceState?.apply {
            cardName = getString(ARG_CARD_NAME, "")
            cardOwner = getString(ARG_CARD_OWNER, "")
            logoEdited = getBoolean(ARG_LOGO_EDITED, false)
            expireDate = getLong(ARG_EXPIRE_DATE, -1)
            expireLoaded = true
        }
        contentBinding.cardBarCode.setOnClickListener { view ->
            onScanClick(view)
        }
        contentBinding.cardLogo.setOnClickListener { view ->
            onLogoClick(view)
        }
        contentBinding.deleteLogo.setOnClickListener { view ->
            onLogoActionClick(view)
        }

        contentBinding.expire.setOnClickListener { view ->
            onExpireClick(view)
        }
    }

    private fun onSaveClick(view: View?) {
        saveCard()
    }

    /**
     * Runs on first display and again after every return from the scan, permission or logo screen,
     * so the card id, number and type are re-read from the intent each time.
     */
    override fun onResume() {
        super.onResume()
        contentBinding.deleteLogo.visibility = View.INVISIBLE
        cardId = intent.getIntExtra(
            REQEXTRA_CARD_ID,
            -1
        )
        val cardNumber = intent.getStringExtra(REQEXTRA_CARD_NUMBER)!!
        val codeType = intent.getStringExtra(REQEXTRA_CARD_TYPE)!!
        contentBinding.cardNumber.setText(cardNumber)
        contentBinding.codeBarType.setText(codeType)
        // Draws the code off the main path through scope, using the type text as the format.
        scope.launch {
            val format = BarCodeUtils.parseFormat(codeType)
            BarCodeUtils.displayWhenReady(
                contentBinding.cardBarCode,
                cardNumber,
                format
            )
        }
        // A pending edit with a path extra shows the edited file. Without the extra, a deletion is
        // pending, so the camera placeholder and undo button are shown.
        if (logoEdited) {
            intent.getStringExtra(
                RESEXTRA_LOGO_FILE
            )?.let {
                logoFile = File(it)
                logoFile?.let { file ->
                    contentBinding.cardLogo.setTag(R.id.image_file_tag, file)
                    scope.launch {
                        CardImageUtils.displayFileWhenReady(logoFile!!, contentBinding.cardLogo)
                    }
                }
            } ?: run {
                logoFile = null
                contentBinding.cardLogo.setImageResource(R.drawable.ic_action_camera)
            }
            contentBinding.deleteLogo.visibility = View.VISIBLE
            contentBinding.deleteLogo.setImageResource(R.drawable.ic_action_undo)
        }
        // Writes the captured or restored name and owner back into the fields; they are still
        // empty on a fresh start.
        contentBinding.cardName.setText(cardName)
        contentBinding.cardOwner.setText(cardOwner)

        updateExpireText()
        // The owner suggestions get an adapter only when at least one owner is returned.
        scope.launch {
            model.getOwners { owners ->
                if (owners.isNotEmpty()) {
                    val acAdapter = ArrayAdapter(
                        this@EditCardActivity,
                        R.layout.owner_drop_down,
                        owners)
                    contentBinding.cardOwner.setAdapter(acAdapter)
                }
            }
        }

        if (cardId < 0) {
            setTitle(R.string.NewCardTitle)
        } else {
            setTitle(R.string.EditCardTitle)
            val card = model.getCardById(cardId)
            if (card != null) {
                // Stored values fill only fields the user has not already set; an empty captured
                // name or owner means take the card's own.
                if (cardName == "") {
                    contentBinding.cardName.setText(card.title)
                }
                if (cardOwner == "") {
                    contentBinding.cardOwner.setText(card.owner)
                }
                // With no pending edit, shows the stored logo and its discard button, or the
                // camera placeholder when the card has no file.
                if (!logoEdited) {
                    logoFile = card.file
                    logoFile?.let { file ->
                        contentBinding.cardLogo.setTag(R.id.image_file_tag, file)
                        scope.launch {
                            CardImageUtils.displayBitmapWhenReady(card, contentBinding.cardLogo)
                        }
                        contentBinding.deleteLogo.visibility = View.VISIBLE
                        contentBinding.deleteLogo.setImageResource(R.drawable.ic_action_discard)
                    } ?: contentBinding.cardLogo.setImageResource(R.drawable.ic_action_camera)
                }
                // The card's stored validity is taken once; a cleared expiry (-1) stays cleared.
                if (!expireLoaded) {
                    expireDate = card.validity
                    expireLoaded = true
                }
                updateExpireText()
            } else {
                // An id with no stored card closes the screen after the toast.
                Toast.makeText(this, R.string.SorryNoCard, Toast.LENGTH_LONG).show()
                discardAndExitUnsaved()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            // Saves the raw field text; trimming happens later, in trimInputs. logoFile and cardId
            // are not saved here because onResume rebuilds them from the intent.
            putString(ARG_CARD_NAME, contentBinding.cardName.text.toString())
            putString(ARG_CARD_OWNER, contentBinding.cardOwner.text.toString())
            putBoolean(ARG_LOGO_EDITED, logoEdited)
            putLong(ARG_EXPIRE_DATE, expireDate)
        }
    }

}
