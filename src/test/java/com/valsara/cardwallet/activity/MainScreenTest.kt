/*
 * Starts MainActivity from the launcher intent on a very tall screen. It checks the pages, page
 * dots, search, display type, drag and drop between pages, expiry alarms and the drawer's share,
 * rate and about items. CardModel is shared by every test, so emptyWallet removes all cards before
 * and after each test, and launch() resets page, display type and search. Titles get a random tag
 * and titles() keeps only rows ending in it, so rows from any other source never enter a
 * comparison.
 */
package com.valsara.cardwallet.activity

import android.app.Application
import android.content.ClipData
import android.content.ClipDescription
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.bdd.CardModel
import app.cardwallet.pager.CardViewPagerFragment
import app.coupon.WalletStore
import com.google.android.material.navigation.NavigationView
import com.valsara.cardwallet.R
import com.valsara.cardwallet.activity.widget.ItemDraggableViewPager
import com.valsara.cardwallet.activity.widget.ViewIndicator
import model.CardRecord
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.UUID
import kotlin.math.min
import testing.page
import testing.rows
import testing.waitFor

/** The main screen, started from the launcher: pages, search, display type, drawer items and the card alarm. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp") // tall enough that every card of a page is laid out
class MainScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Eight random characters are added to every title this class stores.
     */
    private val tag = UUID.randomUUID().toString().take(8)

    /** Runs the main thread, frames included. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun model(): CardModel = CardModel.get(app).also { m -> waitFor("cards") { m.loading.value == true } }

    /**
     * The number is 12345 followed by the page, so a card on page 0 reads 123450. Expiry -1 means
     * none.
     */
    private fun stored(title: String, page: Int = 0, expiry: Long = -1) = CardRecord(-1).apply {
        this.title = "$title $tag"
        number = "12345$page"
        format = "CODE_128"
        validity = expiry
        sortIndex = page
        model().updateCard(this)
    }

    /** The launcher's intent, on the first page, with the detail list and no search (the model outlives a test). */
    private fun launch(): MainActivity {
        model().apply { setPageIndex(0); setDisplayType(0); setSearchQuery("") }
        // This is the launcher intent the package manager returns for the app, so the start path
        // is the one the home screen takes.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller!!.get()
    }

    /** The model outlives a test: each starts and ends with an empty wallet. */
    @Before
    @After
    fun emptyWallet() {
        // The previous activity is destroyed before the cards are removed. Then every card in the
        // model goes, tagged or not.
        controller?.pause()?.stop()?.destroy()
        controller = null
        model().let { m -> m.allCards.forEach { m.removeCard(it.id) } }
    }

    private fun titles(main: MainActivity, index: Int) =
        rows(main, index).map { it.findViewById<TextView>(R.id.cardName).text.toString() }.filter { it.endsWith(tag) }

    private fun select(main: MainActivity, item: Int) {
        // performIdentifierAction runs the drawer menu item as a tap would, and idle then lets its
        // work finish.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
    }

    @Test
    fun startShowsTheCardsOfTheFirstPage() {
        stored("Bakery"); stored("Cinema"); stored("Florist", page = 1)
        val main = launch()
        assertEquals(Lifecycle.State.RESUMED, main.lifecycle.currentState)
        assertEquals(0, main.findViewById<ItemDraggableViewPager>(R.id.pager).currentItem)
        // Cards of page 0 appear in the order stored, and Florist appears only on page 1.
        assertEquals(listOf("Bakery $tag", "Cinema $tag"), titles(main, 0))
        assertEquals(listOf("Florist $tag"), titles(main, 1))
        val row = rows(main, 0).first { it.findViewById<TextView>(R.id.cardName).text == "Bakery $tag" }
        assertEquals("123450", row.findViewById<TextView>(R.id.cardValue).text.toString())
    }

    @Test
    fun pageDotsMarkTheShownPageFollowTapsAndNewPages() {
        stored("Garage")
        val main = launch()
        // The indicator is the second child of mainContent. A dot counts as marked when its alpha
        // is exactly 1.
        val dots = main.findViewById<ViewGroup>(R.id.mainContent).getChildAt(1) as ViewIndicator
        val model = model()
        fun marked() = (0 until dots.childCount).filter { dots.getChildAt(it).alpha == 1.0f }
        // There are at most 7 dots: with 3 pages there are 3, with 10 only 7.
        assertEquals(min(7, model.pageCount), dots.childCount)
        assertEquals(listOf(0), marked())

        // Tapping dot 1 turns the pager to page 1 and moves the mark there.
        dots.getChildAt(1).performClick()
        idle()
        assertEquals(1, main.findViewById<ItemDraggableViewPager>(R.id.pager).currentItem)
        assertEquals(listOf(1), marked())

        val before = model.pageCount
        stored("Harbour", page = before - 1) // a card on the empty last page appends a page
        idle()
        assertEquals(before + 1, model.pageCount)
        // The new page adds a dot (up to 7) while the mark stays on page 1.
        assertEquals(min(7, before + 1), dots.childCount)
        assertEquals(listOf(1), marked())
    }

    @Test
    fun searchNarrowsThePageToMatchingTitlesAndIsKept() {
        stored("Ice Rink"); stored("Jeweller")
        var main = launch()
        // Lower-case text matches the title's capitals.
        main.findViewById<TextView>(R.id.searchText).text = "ice rink"
        idle()
        assertEquals(listOf("Ice Rink $tag"), titles(main, 0))

        // After recreate, the search text and the narrowed page come back.
        main = controller!!.recreate().get()
        idle()
        assertEquals("ice rink", main.findViewById<TextView>(R.id.searchText).text.toString())
        assertEquals(listOf("Ice Rink $tag"), titles(main, 0))

        main.findViewById<TextView>(R.id.searchText).text = "no such card $tag"
        idle()
        assertTrue(titles(main, 0).isEmpty())
        // With nothing matching, the page's empty view shows.
        assertEquals(View.VISIBLE, page(main, 0).findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun drawerDisplayTypeSwitchesThePageBetweenListAndIconGrid() {
        stored("Kiosk")
        val main = launch()
        fun holder() = rows(main, 0).first { it.findViewById<TextView>(R.id.cardName).text.endsWith(tag) }
            .let { (it.parent as RecyclerView).getChildViewHolder(it) }
        // The holder class tells the layout: CardDetailViewHolder for the list, CardIconViewHolder
        // for the grid.
        assertTrue(holder() is CardViewPagerFragment.CardDetailViewHolder)

        select(main, R.id.nav_icon)
        assertTrue(holder() is CardViewPagerFragment.CardIconViewHolder)
        assertEquals(listOf("Kiosk $tag"), titles(main, 0)) // no logo, so the grid shows the title
        // The drawer choice is stored in the model as display type 1.
        assertEquals(1, model().displayType)

        select(main, R.id.nav_detail)
        assertTrue(holder() is CardViewPagerFragment.CardDetailViewHolder)
    }

    private fun drag(pager: View, action: Int, clip: ClipData, result: Boolean = false) {
        // DragEvent has no public constructor, so one is built reflectively and its fields set.
        // These are the action, the pager centre as the position, the clip description, the data
        // only on drop, and the result flag.
        val event = ReflectionHelpers.callConstructor(DragEvent::class.java)
        ReflectionHelpers.setField(event, "mAction", action)
        ReflectionHelpers.setField(event, "mX", pager.width / 2f)
        ReflectionHelpers.setField(event, "mY", pager.height / 2f)
        ReflectionHelpers.setField(event, "mClipDescription", clip.description)
        if (action == DragEvent.ACTION_DROP) ReflectionHelpers.setField(event, "mClipData", clip)
        ReflectionHelpers.setField(event, "mDragResult", result)
        pager.dispatchDragEvent(event)
        idle()
    }

    @Test
    fun cardDroppedOnAnotherPageMovesThereAndStays() {
        val card = stored("Laundry")
        val main = launch()
        val pager = main.findViewById<ItemDraggableViewPager>(R.id.pager)
        // Page 1 is shown before the drag, and after the drop the card must be on that page.
        pager.setCurrentItem(1, false) // the drag turns the page
        idle()
        // What a long press on the card hands to the drag (CardViewHolder.startCardDrag).
        val clip = ClipData(
            ClipDescription(card.title, arrayOf(ClipDescription.MIMETYPE_TEXT_INTENT, "0")),
            ClipData.Item(Intent().putExtra("CardID", card.id))
        )
        drag(pager, DragEvent.ACTION_DRAG_STARTED, clip)
        drag(pager, DragEvent.ACTION_DROP, clip)
        // The drag ends with a success result after the drop.
        drag(pager, DragEvent.ACTION_DRAG_ENDED, clip, result = true)

        assertEquals(1, pager.currentItem)
        assertEquals(listOf(card.title), titles(main, 1))
        assertFalse(titles(main, 0).contains(card.title))
        // The move is saved: the stored sortIndex is the drop page.
        assertEquals(1, WalletStore.get(app).getRecordById(card.id)!!.sortIndex)
    }

    @Test
    fun cardAlarmShowsFromThirtyDaysBeforeExpiry() {
        val day = 24L * 3600 * 1000
        val now = System.currentTimeMillis()
        // Expiries 10 days ahead, 40 days ahead, none, and one day past.
        stored("Museum", expiry = now + 10 * day); stored("Nursery", expiry = now + 40 * day)
        stored("Optician"); stored("Pharmacy", expiry = now - day)
        val main = launch()
        // Maps each title's first word (the tag follows a space) to the visibility of its alarm.
        val alarms = rows(main, 0).filter { it.findViewById<TextView>(R.id.cardName).text.endsWith(tag) }
            .associate { it.findViewById<TextView>(R.id.cardName).text.split(" ")[0] to it.findViewById<View>(R.id.cardAlarm).visibility }
        // An expiry within 30 days, or one already past, shows the alarm. 40 days out or no expiry
        // leaves it INVISIBLE, keeping its space.
        assertEquals(
            mapOf("Museum" to View.VISIBLE, "Nursery" to View.INVISIBLE, "Optician" to View.INVISIBLE, "Pharmacy" to View.VISIBLE),
            alarms
        )
    }

    @Test
    fun shareSendsTheRecommendation() {
        val main = launch()
        select(main, R.id.nav_share)
        val sent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertEquals(main.getString(R.string.thisAppRocks), sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun rateOpensTheStoreLink() {
        val main = launch()
        select(main, R.id.nav_rate)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Rate opens the store_uri_g address with ACTION_VIEW.
        assertEquals(Uri.parse(main.getString(R.string.store_uri_g)), opened.data)
    }

    @Test
    fun aboutShowsVersionYearCreditsAndOpensThePrivacyPolicy() {
        val main = launch()
        select(main, R.id.nav_about)
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        val text = about.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message must hold the app_version and AboutCredits strings, and the text is passed
        // as the failure message.
        assertTrue(text, text.contains(main.getString(R.string.app_version)))
        assertTrue(text, text.contains("2015"))
        assertTrue(text, text.contains(main.getString(R.string.AboutCredits)))

        // The neutral button opens PrivacyURL with ACTION_VIEW.
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(main.getString(R.string.PrivacyURL)), opened.data)
    }
}
