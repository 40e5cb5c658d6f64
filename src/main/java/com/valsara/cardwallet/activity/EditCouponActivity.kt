/*
 * Edits an existing coupon or creates a new one for a card. onCreate builds a default-argument
 * bundle for CouponViewModel, either from intent extras when the coupon id is negative or from the
 * stored record; after that the view model holds the working values, including across recreation.
 * Field listeners, the scanner result and the date picker write into the view model, and onResume
 * copies the view model back into the views. Saving copies those values onto a fetched or new
 * Coupon, persists it and closes the screen. Back navigation first compares the values with the
 * stored ones and asks before leaving with unsaved edits.
 */
package com.valsara.cardwallet.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import app.bdd.CardModel
import app.bdd.Coupon
import app.binding.ActivityEditCouponBinding
import app.binding.ContentCouponBinding
import navigation.ActivityRouter
import format.DateFormats
import util.bind
import viewmodel.CouponViewModel
import com.valsara.cardwallet.R
import com.panaustikx.smartalert.SmartAlertDialog
import com.panaustikx.smartalert.AlertType
import imageloading.BarCodeUtils
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date

class EditCouponActivity : BaseActivity() {

    private lateinit var binding: ActivityEditCouponBinding
    private lateinit var contentBinding: ContentCouponBinding

    private lateinit var model: CardModel
    private lateinit var viewModel: CouponViewModel

    /**
     * The scanner receives the current coupon number and type text. parseResult returns the intent
     * only for RESULT_OK with data and null otherwise, so onScanResult leaves the view model
     * unchanged after a cancelled scan.
     */
    private val scanLauncher = registerForActivityResult(object:
        ActivityResultContract<Void?, Intent?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(this@EditCouponActivity, ActivityRouter.scannerActivity()).apply {
                putExtra("CardNumber",contentBinding.couponNumber.text.toString())
                putExtra("CardType", contentBinding.couponCardType.text.toString())
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Intent? {
            return if (resultCode == Activity.RESULT_OK && intent != null) intent else null
        }

    }) { result -> onScanResult(result) }

    /**
     * Runs the base back handling directly, without the unsaved-change check in the override. The
     * dialog buttons and saveCoupon use it so that closing does not prompt again.
     */
    private fun superBackPressed() {
        super.onBackPressed()
    }

    override fun onBackPressed() {
        // A new coupon is compared against a fresh Coupon(-1, cardId), so a field counts as
        // changed when it differs from that constructor's defaults.
        val originalCoupon = when {
            (viewModel.couponId >= 0) -> model.getRecord(viewModel.couponId)
            else -> Coupon(-1,viewModel.cardId)
        }
        // If the stored record is missing, getRecord gives null, the comparison is skipped and the
        // screen closes.
        originalCoupon?.let {
            val changed = viewModel.cardNumber != it.value ||
                    viewModel.cardType != it.format ||
                    viewModel.amount != it.amount ||
                    viewModel.expiry != it.validity ||
                    viewModel.note != it.note
            if (changed) {
                // Save goes through saveCoupon, which closes the screen itself; Ignore closes
                // without persisting.
                val alert = SmartAlertDialog(this, AlertType.Warning,false, false).apply {
                    setTitle(R.string.ConfirmCouponSave)
                    setMessage(R.string.WantSaveCard)
                    setPositiveButton(R.string.Save) {
                        saveCoupon()
                        true
                    }
                    setNegativeButton(R.string.Ignore) {
                        superBackPressed()
                        true
                    }
                }
                alert.show()
                return
            }
        }
        superBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // args stays null when savedInstanceState exists, so the factory has no defaults and the
        // view model works from its restored state instead of reading the intent or database
        // again.
        var args: Bundle? = null
        super.onCreate(savedInstanceState)
        binding = ActivityEditCouponBinding.inflate(layoutInflater)
        setContentView(binding.root)
        contentBinding = binding.content
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        model = CardModel.get(this)
        val id = intent.getIntExtra("CouponID",-1)
        if (id < 0) {
            setTitle(R.string.NewCouponTitle)
        }
        if (savedInstanceState == null) {
            args = Bundle()
            args.putInt("CouponID", id)
            if (id < 0) {
                args.putInt("CardID", intent.getIntExtra("CardID", -1))
                args.putString("CardNumber", intent.getStringExtra("CardNumber"))
                args.putString("CardType", intent.getStringExtra("CardType"))
            } else {
                // The !! throws if an id that is not negative has no stored record.
                val coupon = model.getRecord(id)!!
                args.putInt("CardID", coupon.card)
                args.putString("CardNumber", coupon.value)
                args.putString("CardType", coupon.format)
                args.putLong("ExpireDate", coupon.validity)
                args.putDouble("CouponAmount", coupon.amount)
                args.putBoolean("Spent", coupon.used)
                args.putString("Note", coupon.note)
            }
        }
        viewModel = ViewModelProvider(this, SavedStateViewModelFactory(this.application,this,args)).get(
            CouponViewModel::class.java)
        binding.fabValid.setOnClickListener { view -> onFabClick(view) }
        contentBinding.cardBarCode.setOnClickListener { view -> onScanButtonClick(view)}
        contentBinding.amountValue.bind {
            viewModel.amount = it.toDoubleOrNull() ?: 0.0
        }
        contentBinding.expiryDate.setOnClickListener { view ->  showExpiryDatePicker(view)}
        contentBinding.spentCheckBox.setOnCheckedChangeListener { buttonView, isChecked -> onSpentChanged(buttonView, isChecked)}
        contentBinding.couponNote.bind {
            viewModel.note = it
        }
    }

    private fun onFabClick(view: View) {
        saveCoupon()
    }

    private fun onScanButtonClick(view: View) {
        scanLauncher.launch(null)
    }

    private fun showExpiryDatePicker(view: View) {
        val calendar = Calendar.getInstance()
        // If expiry is Long.MAX_VALUE (no expiry) or negative, the calendar stays at the current
        // date.
        if (viewModel.expiry in 0..Long.MAX_VALUE-1) calendar.setTimeInMillis(viewModel.expiry)
        // The time is set to noon with zero minutes, seconds and milliseconds, so a picked day
        // always stores the same millis.
        calendar.set(Calendar.HOUR_OF_DAY, 12)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val curDay = calendar.get(Calendar.DAY_OF_MONTH)
        val curMonth = calendar.get(Calendar.MONTH)
        val curYear = calendar.get(Calendar.YEAR)
        // The same calendar object is passed to onExpiryDateSet. It replaces only the date fields
        // there, so the noon time is kept.
        val dialog = DatePickerDialog(this, { picker, year, month, day -> onExpiryDateSet(calendar, picker, year, month, day) }, curYear, curMonth, curDay)
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", { di, i -> onExpiryDateCleared(di, i) })
        dialog.show()
    }

    private fun onExpiryDateSet(calendar: Calendar, picker: DatePicker, year: Int, month: Int, day: Int) {
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.YEAR, year)
        viewModel.expiry = calendar.getTimeInMillis()
        updateExpiryText()
    }

    private fun onExpiryDateCleared(di: DialogInterface, i: Int) {
        // Long.MAX_VALUE marks a coupon without expiry date
        viewModel.expiry = Long.MAX_VALUE
        updateExpiryText()
    }

    private fun onSpentChanged(buttonView: CompoundButton, isChecked: Boolean) {
        viewModel.spent = isChecked
    }

    private fun saveCoupon() {
        // Uses the same lookup as onBackPressed. If the record has gone, coupon is null and a
        // toast is shown instead of saving.
        val coupon = when {
            (viewModel.couponId >= 0) -> model.getRecord(viewModel.couponId)
            else -> Coupon(-1,viewModel.cardId)
        }
        coupon?.also {
            it.value = viewModel.cardNumber
            it.format = viewModel.cardType
            it.amount = viewModel.amount
            it.validity = viewModel.expiry
            it.used = viewModel.spent
            it.note = viewModel.note
            model.persistRecord(it)
        } ?: run {
            Toast.makeText(this, getString(R.string.ErrorSaveCoupon), Toast.LENGTH_LONG).show()
        }
        // The screen closes whether the save happened or the error toast was shown.
        superBackPressed()
    }

    private fun onScanResult(intent: Intent?) {
        if (intent != null) {
            // The !! assumes that a successful scan returns both extras. The new values reach the
            // views in onResume, which runs when this activity comes back to the foreground.
            viewModel.cardNumber = intent.getStringExtra("CardNumber")!!
            viewModel.cardType = intent.getStringExtra("CardType")!!
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, for example after returning from the scanner. A card id with no
        // stored card throws here.
        val card = model.getCardById(viewModel.cardId) ?: throw IllegalStateException("Card not found")
        contentBinding.cardName.setText(card.title)
        contentBinding.cardNumber.setText(card.number)
        contentBinding.couponNumber.setText(viewModel.cardNumber)
        contentBinding.couponCardType.setText(viewModel.cardType)

        // The barcode is drawn from the text fields just filled from the view model, so it shows
        // the latest scanned number and type.
        scope.launch {
            BarCodeUtils.displayWhenReady(contentBinding.cardBarCode, contentBinding.couponNumber.text.toString(), BarCodeUtils.parseFormat(contentBinding.couponCardType.text.toString()));
        }
        // Double.toString formats the amount, so an amount of 5 is shown as "5.0".
        contentBinding.amountValue.setText(viewModel.amount.toString())
        updateExpiryText()
        contentBinding.spentCheckBox.isChecked = viewModel.spent
        contentBinding.couponNote.setText(viewModel.note)
    }

    private fun updateExpiryText() {
        // Only values from 0 up to but not including Long.MAX_VALUE are formatted. The no-expiry
        // marker and negative values both give an empty field.
        var expiryText = if (viewModel.expiry in 0..<Long.MAX_VALUE) {
            DateFormats.shortDate().format(Date(viewModel.expiry))
        } else ""
        contentBinding.expiryDate.setText(expiryText)
    }
}
