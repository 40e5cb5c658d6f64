/*
 * Shows one stored card full screen: its title, number, an optional logo and a rendered barcode,
 * with buttons to edit, delete, add a coupon and open the coupon list. onCreate picks the 1D or 2D
 * layout from the "2dCode" extra and requires a "CardID" extra. onResume reloads the card from
 * CardModel every time, so changes made in the edit or coupon screens show when the user comes
 * back. Screen brightness is forced to full while the activity is resumed and released in onPause.
 * Logo and barcode rendering run as coroutines launched on scope.
 */
package com.valsara.cardwallet.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.bdd.CardModel
import model.CardRecord
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.valsara.cardwallet.R
import com.panaustikx.smartalert.AlertType
import imageloading.BarCodeUtils
import imageloading.CardImageUtils
import navigation.ActivityRouter
import kotlinx.coroutines.launch
import com.panaustikx.smartalert.SmartAlertDialog

class ShowCardActivity : BaseActivity() {

    private lateinit var model: CardModel
    private lateinit var couponListView: ImageView
    private lateinit var couponCountView: TextView

    private var cardId = 0
    private var cardName = ""

    companion object {
        private const val TAG = "ShowCardActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as false, so the 1D layout is the default.
        val is1D = intent.getBooleanExtra("2dCode", false).not()
        setContentView(if(is1D) R.layout.activity_show_card else R.layout.activity_show_card_2d)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        model = CardModel.get(this)

        findViewById<FloatingActionButton>(R.id.fabEdit).setOnClickListener { onEditClicked(it) }
        findViewById<FloatingActionButton>(R.id.fabDelete).setOnClickListener { onDeleteClicked(it) }
        findViewById<View>(R.id.couponAdd).setOnClickListener { onCouponAddClicked(it) }

        couponListView = findViewById(R.id.couponList)
        couponCountView = findViewById(R.id.couponCount)

        // The -1 default makes a missing extra fail the require below with an
        // IllegalArgumentException, so the activity crashes instead of showing an empty card.
        cardId = intent.getIntExtra("CardID", -1)
        require(cardId >= 0) { "No card to show" }
    }

    private fun onCouponAddClicked(view: View?) {
        val intent = Intent(this, ActivityRouter.couponAddActivity)
        intent.putExtra("CardID", cardId)
        startActivity(intent)
    }

    private fun onCouponListClicked(view: View?) {
        val intent = Intent(this, ListCouponsActivity::class.java)
        intent.putExtra("CardID", cardId)
        startActivity(intent)
    }

    private fun onEditClicked(view: View?) {
        editCard()
    }

    private fun onDeleteClicked(view: View?) {
        confirmDelete()
    }

    override fun onPause() {
        super.onPause()
        val layoutParams = window.attributes
        // Gives brightness control back to the system whenever the card is no longer in front,
        // undoing the override set at the end of onResume.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = layoutParams
    }


    override fun onResume() {
        super.onResume()

        // Hide the logo until the card is loaded.
        val cardLogoView = findViewById<ImageView>(R.id.cardLogo)
        cardLogoView.visibility = View.INVISIBLE

        val card = model.getCardById(cardId)
        if (card != null) {
            // An edit that changed the code between 1D and 2D needs the other layout.
            if (intent.getBooleanExtra("2dCode", false) != BarCodeUtils.isTwoDimensional(card.format)) {
                // recreate reuses this intent, so the new instance's onCreate reads the corrected
                // flag and inflates the matching layout, and this check then passes instead of
                // recreating again.
                intent.putExtra("2dCode", BarCodeUtils.isTwoDimensional(card.format))
                // Returning here skips the rest of onResume on the instance being torn down.
                return recreate()
            }
            cardName = card.title
            title = cardName

            findViewById<TextView>(R.id.cardValue).text = card.number

            val file = card.file

            // With no logo file the view is GONE, not INVISIBLE, so it takes no space, and any
            // bitmap left from an earlier resume is cleared.
            if (file != null) {
                cardLogoView.visibility = View.VISIBLE
                cardLogoView.setTag(R.id.image_file_tag, file)
                scope.launch {
                    CardImageUtils.displayBitmapWhenReady(card, cardLogoView)
                }
            }
            else {
                cardLogoView.visibility = View.GONE
                cardLogoView.setImageBitmap(null)
            }
            val barCodeView = findViewById<ImageView>(R.id.barCode)
            scope.launch {
                BarCodeUtils.displayWhenReady(barCodeView, card.number, BarCodeUtils.parseFormat(card.format))
            }
        }
        else {
            // Reached when no card has this id, for example after it was removed elsewhere.
            // Execution still continues below, so the coupon count and brightness are set while
            // the activity finishes.
            Toast.makeText(this, getString(R.string.SorryNoCard), Toast.LENGTH_LONG).show()
            finishAfterTransition()
        }

        // With a count of 3, the enabled icon shows, the label reads "3" and tapping opens the
        // list. With 0, the click listener is removed, so the disabled icon does nothing.
        val couponCount = model.getCouponCount(cardId)
        if (couponCount > 0) {
            couponListView.setImageResource(R.drawable.ic_coupon_list)
            couponCountView.text = couponCount.toString()
            couponListView.setOnClickListener { view -> onCouponListClicked(view) }
        }
        else {
            couponListView.setImageResource(R.drawable.ic_coupon_list_disable)
            couponCountView.text = ""
            couponListView.setOnClickListener(null)
        }

        val layoutParams = window.attributes
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        window.attributes = layoutParams
    }

    private fun confirmDelete() {

        // Looks the card up again at click time so the dialog acts on the current record. If the
        // card no longer exists, no dialog is shown.
        val card = model.getCardById(cardId)
        if (card != null) {
            showDeleteConfirmation(card)
        }
    }

    private fun showDeleteConfirmation(card: CardRecord) {
        SmartAlertDialog(this, AlertType.Warning, false, false)
            .setTitle(R.string.ConfirmCardDelete)
            .setMessage(getString(R.string.AreYouSureCard).format(cardName))
            .setPositiveButton(R.string.Delete) { _ ->
                deleteCard(card)
                true
            }

            .addCancelButton(R.string.Cancel)
            .show()
    }

    private fun editCard() {
        val intent = Intent(this, EditCardActivity::class.java)
        val card = model.getCardById(cardId)
        if (card != null) {
            intent.putExtra("CardID", cardId)
            // The number and format travel as extras alongside the id.
            intent.putExtra("CardNumber", card.number)
            intent.putExtra("CardType", card.format)
            startActivity(intent)
        }
    }

    /**
     * The logo file is deleted before the card record. A failed file delete is only logged, and
     * the card is still removed and the activity closed.
     */
    private fun deleteCard(card: CardRecord) {
        val file = card.file
        if (file != null && file.exists()) {
            val result = file.delete()
            if (!result) {
                Log.w(TAG, "Unable to delete logo $file")
            }
        }

        // Removes by the cardId field from the launch intent, not by a value read from the passed
        // record.
        model.removeCard(cardId)

        finishAfterTransition()
    }
}
