/*
 * Drives the card screens under Robolectric the way a user would. Activities are started from the
 * intents the app's own screens build, views are clicked and the main looper idled so posted work
 * runs, and dialogs are answered through ShadowDialog. Results are fed back with the calling
 * screen paused and stopped first. Each test then checks what is shown and what reached the shared
 * CardModel, WalletStore and CouponStore, covering adding, showing with bar code and coupons,
 * editing name, type and expiry, deleting, and placing a logo.
 */
package com.valsara.cardwallet.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.bdd.CardModel
import app.bdd.Coupon
import app.coupon.CouponStore
import app.coupon.WalletStore
import com.valsara.cardwallet.R
import com.valsara.cardwallet.activity.widget.TouchableImageView
import format.DateFormats
import imageloading.BarCodeUtils
import imageloading.CardImageUtils
import model.CardRecord
import navigation.ActivityRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar
import java.util.Date
import testing.firstNativeDecode
import testing.waitFor

/** The card screens: add, show, edit, delete a card, and its logo. */
@RunWith(RobolectricTestRunner::class)
class CardScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()


    /**
     * Every model read waits until loading holds true, so no assertion reads the card lists before
     * that.
     */
    private fun model(): CardModel = CardModel.get(app).also { m -> waitFor("cards loaded") { m.loading.value == true } }

    /**
     * Id -1 marks an unsaved card. updateCard stores it, and the id the tests use afterwards is
     * the one it gets there.
     */
    private fun storedCard(title: String, number: String, format: String): CardRecord =
        CardRecord(-1).apply {
            this.title = title
            this.number = number
            this.format = format
            model().updateCard(this)
        }

    /** The intent a tap on a card of a page builds. */
    private fun showIntent(card: CardRecord) = Intent(app, ShowCardActivity::class.java)
        .putExtra("CardID", card.id)
        .putExtra("2dCode", BarCodeUtils.isTwoDimensional(card.format))

    /** The intent the card screen's edit button builds. */
    private fun editIntent(card: CardRecord) = Intent(app, EditCardActivity::class.java)
        .putExtra("CardID", card.id).putExtra("CardNumber", card.number).putExtra("CardType", card.format)

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are laid
     * out and clickable on return.
     */
    private fun <T : Activity> start(intent: Intent, type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    private fun click(activity: Activity, id: Int) {
        // The idle lets the click's posted work finish, so started activities and saved records
        // are there to assert on.
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The screen under the one it started is paused and stopped, and gets the result as it comes back. */
    private fun returnTo(controller: ActivityController<*>, request: Intent, code: Int, data: Intent?) {
        // The result is delivered between stop and restart, before the screen resumes, so
        // onActivityResult runs before onResume.
        controller.pause().stop()
        shadowOf(controller.get()).receiveResult(request, code, data)
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True only for a BitmapDrawable whose bitmap matches the picture in size, config and pixels;
     * any other drawable gives false.
     */
    private fun ImageView.drawn(picture: Bitmap) = (drawable as? BitmapDrawable)?.bitmap?.sameAs(picture) == true

    @Test
    fun addButtonScannerEditorSavePutsCardOnPage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The add button opens the scanner with the page being shown as ViewIndex.
        click(main, R.id.fabAdd)
        val toScanner = shadowOf(main).nextStartedActivity
        assertEquals(ActivityRouter.searchActivity().name, toScanner.component!!.className)
        val page = toScanner.getIntExtra("ViewIndex", -1)
        assertTrue(page >= 0)

        // What the scanner, started without a calling package, opens with the number read.
        val toEditor = Intent(app, EditCardActivity::class.java)
            .putExtra("CardNumber", "4006381333931").putExtra("CardType", "EAN_13").putExtra("ViewIndex", page)
        val editor = start(toEditor, EditCardActivity::class.java).get()
        // The name is typed with spaces around it, and the saved title is trimmed to Grocer.
        editor.findViewById<EditText>(R.id.cardName).setText("  Grocer ")
        click(editor, R.id.fabValid)

        assertTrue(editor.isFinishing)
        // single fails if the number is stored twice or not at all.
        val card = model().allCards.single { it.number == "4006381333931" }
        assertEquals("Grocer", card.title)
        assertEquals("EAN_13", card.format)
        assertTrue(model().getCardsOnPage(page).contains(card))
        val stored = WalletStore.get(app).getRecordById(card.id)!!
        assertEquals("Grocer", stored.title)
        // The stored sortIndex is the ViewIndex the editor was started with, so the card lands on
        // the page that was shown.
        assertEquals(page, stored.sortIndex)
    }

    @Test
    fun showDrawsNumberAndBarCodeAtFullBrightness() {
        val card = storedCard("Shop", "5901234123457", "EAN_13")
        val qr = storedCard("Club", "https://example.org/member/42", "QR_CODE")
        CouponStore.get(app).insert(Coupon(-1, card.id).apply { value = "C1" })

        for (shown in listOf(card, qr)) {
            val controller = start(showIntent(shown), ShowCardActivity::class.java)
            val activity = controller.get()
            assertEquals(shown.number, activity.findViewById<TextView>(R.id.cardValue).text.toString())
            val barCode = activity.findViewById<ImageView>(R.id.barCode)
            // The bar code is set after the screen starts, so the test waits until a bitmap is
            // there.
            waitFor("bar code drawn") { barCode.drawable is BitmapDrawable }
            val bitmap = (barCode.drawable as BitmapDrawable).bitmap
            // The 2D layout gives a square for the QR code; the 1D layout a wide strip.
            assertEquals(shown === qr, bitmap.width == bitmap.height)
            // Full brightness is set while the screen is resumed and handed back with
            // BRIGHTNESS_OVERRIDE_NONE on pause.
            assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.window.attributes.screenBrightness)
            controller.pause()
            assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        }
        // The coupon count, and its list opens only when there are coupons.
        val activity = start(showIntent(card), ShowCardActivity::class.java).get()
        // The count text is the number of the card's coupons, one here, inserted straight into
        // CouponStore.
        assertEquals("1", activity.findViewById<TextView>(R.id.couponCount).text.toString())
        click(activity, R.id.couponList)
        assertEquals(ListCouponsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(activity, R.id.couponAdd)
        val toScanner = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityRouter.couponAddActivity.name, toScanner.component!!.className)
        // The coupon scanner is told which card the coupon belongs to.
        assertEquals(card.id, toScanner.getIntExtra("CardID", -1))
        val other = start(showIntent(qr), ShowCardActivity::class.java).get()
        // With no coupons the count is blank, and the list has no click listener at all.
        assertEquals("", other.findViewById<TextView>(R.id.couponCount).text.toString())
        assertFalse(other.findViewById<View>(R.id.couponList).hasOnClickListeners())
    }

    @Test
    fun editSavesNameAndBackWithChangeAsksThenIgnoreKeepsCard() {
        val card = storedCard("Old name", "123456", "CODE_128")
        val showController = start(showIntent(card), ShowCardActivity::class.java)
        val show = showController.get()
        click(show, R.id.fabEdit)
        // The edit button opens EditCardActivity, and the same intent is reused below to open the
        // editor twice.
        val toEditor = shadowOf(show).nextStartedActivity
        assertEquals(EditCardActivity::class.java.name, toEditor.component!!.className)

        val editor = start(toEditor, EditCardActivity::class.java).get()
        assertEquals("Old name", editor.findViewById<EditText>(R.id.cardName).text.toString())
        editor.findViewById<EditText>(R.id.cardName).setText("New name")
        // As a new scan gives it: the code becomes a 2D one.
        editor.findViewById<TextView>(R.id.codeBarType).text = "QR_CODE"
        click(editor, R.id.fabValid)
        assertTrue(editor.isFinishing)
        assertEquals("New name", model().getCardById(card.id)!!.title)
        assertEquals("New name", WalletStore.get(app).getRecordById(card.id)!!.title)
        // Back on the card screen, the 2D layout draws the code square.
        showController.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val barCode = showController.get().findViewById<ImageView>(R.id.barCode)
        waitFor("bar code drawn") { barCode.drawable is BitmapDrawable }
        (barCode.drawable as BitmapDrawable).bitmap.let { assertEquals(it.width, it.height) }

        val again = start(toEditor, EditCardActivity::class.java).get()
        again.findViewById<EditText>(R.id.cardName).setText("Changed")
        // Back with an unsaved name change does not finish but asks first. The negative button
        // discards the change.
        again.onBackPressed()
        assertFalse(again.isFinishing)
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(again.isFinishing)
        assertEquals("New name", WalletStore.get(app).getRecordById(card.id)!!.title)
    }

    @Test
    fun expiryPickedIsShownAndSavedAtNoonThenCleared() {
        val card = storedCard("Dated", "777", "CODE_128")
        val editor = start(editIntent(card), EditCardActivity::class.java).get()
        click(editor, R.id.expire)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2030, Calendar.MARCH, 15)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // The Calendar is cleared first, so milliseconds are zero and the expected value is the
        // picked day at exactly 12:00:00 in the default zone.
        val noon = Calendar.getInstance().apply { clear(); set(2030, Calendar.MARCH, 15, 12, 0, 0) }.timeInMillis
        // The field shows the day through DateFormats.dateFormat, and the saved validity is that
        // noon value.
        assertEquals(DateFormats.dateFormat().format(Date(noon)), editor.findViewById<TextView>(R.id.expire).text.toString())
        click(editor, R.id.fabValid)
        assertEquals(noon, WalletStore.get(app).getRecordById(card.id)!!.validity)

        val againController = start(editIntent(card), EditCardActivity::class.java)
        val again = againController.get()
        click(again, R.id.expire)
        // The picker's neutral button clears the date, leaving the field blank.
        dialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("", again.findViewById<TextView>(R.id.expire).text.toString())
        // To the scanner and back: the cleared date stays cleared.
        click(again, R.id.cardBarCode)
        // A cancelled scan comes back with no data, and the editor must not restore the card's old
        // date on its return.
        returnTo(againController, shadowOf(again).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("", again.findViewById<TextView>(R.id.expire).text.toString())
        click(again, R.id.fabValid)
        // -1 is what a cleared expiry is stored as.
        assertEquals(-1L, WalletStore.get(app).getRecordById(card.id)!!.validity)
    }

    @Test
    fun deleteAfterConfirmRemovesCardLogoAndCoupons() {
        val card = storedCard("Gone", "998877", "CODE_128")
        // A real file is written so the test can see it deleted with the card.
        val logo = CardImageUtils.newPictFile(app).apply { writeBytes(byteArrayOf(1, 2, 3)) }
        card.filePath = logo.absolutePath
        model().updateCard(card)
        CouponStore.get(app).insert(Coupon(-1, card.id).apply { value = "D1" })

        val show = start(showIntent(card), ShowCardActivity::class.java).get()
        click(show, R.id.fabDelete)
        // The positive button confirms the delete.
        dialogButton(DialogInterface.BUTTON_POSITIVE)

        assertTrue(show.isFinishing)
        assertNull(model().getCardById(card.id))
        assertNull(WalletStore.get(app).getRecordById(card.id))
        assertFalse(logo.exists())
        // The coupon inserted for the card is gone too.
        assertEquals(0, CouponStore.get(app).countByCard(card.id))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start draws: pictures decoded for real
    fun logoTakenPlacedAndSavedThenDeleted() {
        firstNativeDecode()
        val card = storedCard("Logo", "4242", "CODE_128")
        val toEditor = editIntent(card)
        val editorController = start(toEditor, EditCardActivity::class.java)
        val editor = editorController.get()

        // Tapping the logo opens the permission screen for a result. The picture it brings back
        // travels through WalletStore.bitmap, not through the result intent.
        click(editor, R.id.cardLogo)
        val toScanner = shadowOf(editor).nextStartedActivityForResult.intent
        assertEquals(ActivityRouter.permissionActivity().name, toScanner.component!!.className)
        // The logo scanner leaves the picture in the shared slot and returns OK.
        WalletStore.bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)
        // The result is OK with an empty intent, and the editor then opens EditLogoActivity for a
        // result.
        returnTo(editorController, toScanner, Activity.RESULT_OK, Intent())

        val toLogo = shadowOf(editor).nextStartedActivityForResult.intent
        assertEquals(EditLogoActivity::class.java.name, toLogo.component!!.className)
        val logoEditor = start(toLogo, EditLogoActivity::class.java).get()
        // One finger moves the picture: the far corner point follows the finger's move.
        val logoView = logoEditor.findViewById<TouchableImageView>(R.id.logoImage)
        // saveState writes the placement into a Bundle. p2 is read before and after the drag to
        // measure its change.
        val before = Bundle().also { logoView.saveState(it) }.getFloatArray("p2")!!
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 10f, 10f),
                Triple(MotionEvent.ACTION_MOVE, 30f, 25f), Triple(MotionEvent.ACTION_UP, 30f, 25f))) {
            // Down at (10, 10), move to (30, 25), up there: a drag of 20 px across and 15 px down.
            logoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        val after = Bundle().also { logoView.saveState(it) }.getFloatArray("p2")!!
        assertEquals(before[0], after[0], 0f)
        // The values in p2 are fractions of the view size. Indices 2 and 3, times width and
        // height, give back the 20 and 15 px moved, while index 0 stays put.
        assertEquals(20f, (after[2] - before[2]) * logoView.width, 1e-3f)
        assertEquals(15f, (after[3] - before[3]) * logoView.height, 1e-3f)
        val shownMatrix = Matrix(logoView.imageMatrix)
        click(logoEditor, R.id.fabValid)
        // The picture written is scaled to the screen; the one shown stays as placed.
        assertEquals(shownMatrix, logoView.imageMatrix)
        // The screen finishes once the picture is written, and the test polls for that.
        waitFor("logo written") { logoEditor.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(logoEditor).resultCode)
        // The result carries the path of the written picture in LogoFile.
        val placed = File(shadowOf(logoEditor).resultIntent.getStringExtra("LogoFile")!!)
        assertTrue(placed.length() > 0)

        // The editor gets the logo screen's own result intent, as it would on returning.
        returnTo(editorController, toLogo, Activity.RESULT_OK, shadowOf(logoEditor).resultIntent)
        // The editor shows the placed picture.
        val editorLogo = editor.findViewById<ImageView>(R.id.cardLogo)
        waitFor("placed logo shown") { editorLogo.drawn(BitmapFactory.decodeFile(placed.path)) }
        click(editor, R.id.fabValid)
        val saved = model().getCardById(card.id)!!.file
        assertNotNull(saved)
        assertTrue(saved!!.exists())
        // After saving, the card's own file exists and the placed file is gone.
        assertFalse(placed.exists())
        assertEquals(saved, WalletStore.get(app).getRecordById(card.id)!!.file)
        // The card screen draws the stored picture.
        val shown = start(showIntent(card), ShowCardActivity::class.java).get().findViewById<ImageView>(R.id.cardLogo)
        waitFor("logo drawn") { shown.drawn(BitmapFactory.decodeFile(saved.path)) }

        val again = start(toEditor, EditCardActivity::class.java).get()
        // Deleting the logo asks first. After confirming and saving, both model and store hold no
        // file, and the old picture file is deleted.
        click(again, R.id.deleteLogo)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        click(again, R.id.fabValid)
        assertNull(model().getCardById(card.id)!!.file)
        assertNull(WalletStore.get(app).getRecordById(card.id)!!.file)
        assertFalse(saved.exists())
    }
}
