/*
 * Runs a card's coupon screens end to end under Robolectric against the app's CardModel. A card is
 * stored before each test, and coupons are written straight through persistRecord. Each screen is
 * started from the intent the previous screen fired, so the tests follow the hops a user makes.
 * List rows are read through RecyclerView view holders, and swipe drives the removal gesture with
 * raw touch events while the main looper's clock is moved on so that delayed deletions run.
 * Assertions check both the views and the stored records.
 */
package coupon

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.bdd.CardModel
import app.bdd.Coupon
import com.valsara.cardwallet.R
import com.valsara.cardwallet.activity.EditCouponActivity
import com.valsara.cardwallet.activity.ListCouponsActivity
import com.valsara.cardwallet.activity.ShowCardActivity
import format.DateFormats
import model.CardRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.Calendar
import testing.waitFor

/** A card's coupons, from the card screen: add, list, use, edit, delete, and the coupon alarm. */
@RunWith(RobolectricTestRunner::class)
class CouponTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var model: CardModel
    private lateinit var card: CardRecord
    /**
     * Milliseconds in one day, used to put expiry dates a set number of days from now.
     */
    private val day = 86_400_000L

    @Before
    fun storeCard() {
        model = CardModel.get(app)
        waitFor("cards") { model.loading.value == true }
        // Id -1 before the store; card.id is used afterwards as the key for coupons and intents.
        card = CardRecord(-1).apply { title = "Shop"; number = "4711"; format = "CODE_128" }
        model.updateCard(card)
    }

    /**
     * validity defaults to Long.MAX_VALUE; such a coupon shows an empty validity and no alarm.
     */
    private fun addCoupon(code: String, amount: Double, validity: Long = Long.MAX_VALUE) =
        Coupon(-1, card.id).apply {
            value = code; format = "CODE_128"; this.amount = amount; this.validity = validity
            // apply returns the persisted coupon, so callers can look it up again by its id.
            model.persistRecord(this)
        }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { ShadowLooper.idleMainLooper() }

    private fun cardIntent(cls: Class<*>) = Intent(app, cls).putExtra("CardID", card.id)

    private fun openList(): ListCouponsActivity {
        // The list is reached by clicking on the card screen, so the intent used is the one that
        // screen builds.
        val show = start(ShowCardActivity::class.java, cardIntent(ShowCardActivity::class.java))
        show.findViewById<View>(R.id.couponList).performClick()
        val next = shadowOf(show).nextStartedActivity
        return start(ListCouponsActivity::class.java, next)
    }

    private fun ListCouponsActivity.list() = findViewById<RecyclerView>(R.id.couponList)

    private fun ListCouponsActivity.row(position: Int) =
        list().findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun swipe(list: RecyclerView, row: View) {
        // Touches at mid-height of the row; every event shares one timestamp, and x moves from 10
        // to 80% of the row width.
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
                MotionEvent.ACTION_MOVE to row.width * 0.8f, MotionEvent.ACTION_UP to row.width * 0.8f)) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        // Lets the handling posted by the gesture run.
        ShadowLooper.idleMainLooper()
    }

    /**
     * 3100 ms: the swipe test shows a removal has not happened after 2100 ms and has happened
     * after 3100 ms.
     */
    private fun wait3s() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))

    private fun editor(activity: Activity): EditCouponActivity =
        start(EditCouponActivity::class.java, shadowOf(activity).nextStartedActivity)

    private fun EditCouponActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun addCouponFromCardScreen() {
        val show = start(ShowCardActivity::class.java, cardIntent(ShowCardActivity::class.java))
        show.findViewById<View>(R.id.couponAdd).performClick()
        val scanIntent = shadowOf(show).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val scanner = start(Class.forName(scanIntent.component!!.className) as Class<Activity>, scanIntent)
        scanner.findViewById<EditText>(R.id.cardId).setText("COUPON-1")
        scanner.findViewById<View>(R.id.validateId).performClick()

        val edit = editor(scanner)
        assertEquals("Shop", edit.findViewById<TextView>(R.id.cardName).text.toString())
        assertEquals("COUPON-1", edit.findViewById<TextView>(R.id.couponNumber).text.toString())
        edit.field(R.id.amountValue).setText("12.5")
        edit.field(R.id.couponNote).setText("half price")
        edit.findViewById<View>(R.id.expiryDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The chosen day is stored as noon local time of 15 March 2030, as checked below.
        picker.updateDate(2030, Calendar.MARCH, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        edit.findViewById<View>(R.id.fabValid).performClick()
        assertTrue(edit.isFinishing)

        // single() also proves exactly one coupon was stored.
        val saved = model.getRecord(model.getRecordKeys(card.id).single())!!
        assertEquals("COUPON-1", saved.value)
        assertEquals("CODE_128", saved.format)
        assertEquals(12.5, saved.amount, 0.0)
        assertEquals("half price", saved.note)
        val noon = Calendar.getInstance().apply { clear(); set(2030, Calendar.MARCH, 15, 12, 0) }
        assertEquals(noon.timeInMillis, saved.validity)

        val row = openList().row(0)
        assertEquals("COUPON-1", row.text(R.id.couponNumber))
        assertEquals("half price", row.text(R.id.couponNote))
    }

    @Test
    fun listShowsAmountAndAlarmWithin15Days() {
        val now = System.currentTimeMillis()
        addCoupon("SOON", 5.0, now + 10 * day)
        addCoupon("LATER", 7.0, now + 20 * day)
        addCoupon("NEVER", 9.0)
        val list = openList()
        // Rows are keyed by number, so the test does not depend on their order.
        val rows = (0 until 3).map { list.row(it) }.associateBy { it.text(R.id.couponNumber) }
        assertEquals(DateFormats.valueFormat().format(5.0), rows["SOON"]!!.text(R.id.couponValue))
        // 10 days left is within the 15-day window and shows the alarm; 20 days and no date do
        // not.
        assertEquals(View.VISIBLE, rows["SOON"]!!.findViewById<View>(R.id.couponAlarm).visibility)
        assertEquals(View.INVISIBLE, rows["LATER"]!!.findViewById<View>(R.id.couponAlarm).visibility)
        assertEquals(View.INVISIBLE, rows["NEVER"]!!.findViewById<View>(R.id.couponAlarm).visibility)
        assertEquals("", rows["NEVER"]!!.text(R.id.couponValidity))

        // The list of a card that is gone closes.
        model.removeCard(card.id)
        // With the card removed, a list opened for its id finishes straight away.
        assertTrue(start(ListCouponsActivity::class.java, cardIntent(ListCouponsActivity::class.java)).isFinishing)
    }

    @Test
    fun tapAsksThenMarksUsed() {
        val coupon = addCoupon("TAP", 3.0)
        val list = openList()
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.biffed).visibility)
        list.row(0).findViewById<View>(R.id.clickedItem).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("TAP"))
        assertFalse(model.getRecord(coupon.id)!!.used)
        // The record stays unused until the dialog is confirmed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(model.getRecord(coupon.id)!!.used)
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.biffed).visibility)
    }

    @Test
    fun longPressEditsAndBackAsksOnlyForChanges() {
        val coupon = addCoupon("EDIT", 4.0)
        val list = openList()
        list.row(0).findViewById<View>(R.id.clickedItem).performLongClick()
        val edit = editor(list)
        // The amount is shown as the Double prints, so 4.0 and not 4.
        assertEquals("4.0", edit.field(R.id.amountValue).text.toString())
        edit.field(R.id.amountValue).setText("6")
        edit.findViewById<View>(R.id.fabValid).performClick()
        assertEquals(6.0, model.getRecord(coupon.id)!!.amount, 0.0)

        list.row(0).findViewById<View>(R.id.clickedItem).performLongClick()
        val back = editor(list)
        back.field(R.id.couponNote).setText("changed")
        back.onBackPressed()
        // A changed note makes back ask first; the negative button closes without saving, so the
        // note stays empty.
        assertFalse(back.isFinishing)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(back.isFinishing)
        assertEquals("", model.getRecord(coupon.id)!!.note)

        // An untouched new coupon closes without the prompt.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        val fresh = start(EditCouponActivity::class.java, cardIntent(EditCouponActivity::class.java))
        fresh.onBackPressed()
        assertTrue(fresh.isFinishing)
        // The same latest dialog as before shows no new prompt was raised.
        assertTrue(before === ShadowAlertDialog.getLatestAlertDialog())
        // Closing the untouched editor added no coupon; only EDIT remains.
        assertEquals(1, model.getRecordKeys(card.id).size)
    }

    @Test
    fun swipeRemovesAfterWaitUnlessUndone() {
        val first = addCoupon("A", 1.0, 1_000L)
        addCoupon("B", 2.0, 2_000L)
        addCoupon("C", 3.0, 3_000L)
        val list = openList()
        swipe(list.list(), list.row(0))
        // The swiped row hides its content while it waits.
        assertEquals(View.INVISIBLE, list.row(0).findViewById<View>(R.id.swipeLayout).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        swipe(list.list(), list.row(1))
        // A is removed about 3100 ms after its swipe, while B, swiped 1000 ms later, has waited
        // only 2100 ms and can still be undone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertFalse(model.getRecordKeys(card.id).contains(first.id))
        // Undo on the second row, which the first row's removal moved up.
        list.row(0).findViewById<View>(R.id.undoLayout).performClick()
        // Lets any pending removal finish; B's undo keeps two coupons and the row visible.
        wait3s()
        assertEquals(2, model.getRecordKeys(card.id).size)
        assertEquals(2, list.list().adapter!!.itemCount)
        assertEquals("B", list.row(0).text(R.id.couponNumber))
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.swipeLayout).visibility)
        assertFalse(list.isFinishing)

        // Removing the last coupons leaves the list.
        swipe(list.list(), list.row(0))
        // row(1) is still C because the first swiped row stays in the list until its wait ends.
        swipe(list.list(), list.row(1))
        wait3s()
        assertEquals(0, model.getRecordKeys(card.id).size)
        // Once the last coupon is gone, the list closes itself.
        assertTrue(list.isFinishing)
    }
}
