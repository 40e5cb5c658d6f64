/*
 * Checks that cards and coupons written through the shared CardModel reach WalletStore and
 * CouponStore and come back intact, that page bookkeeping and search react to card changes, and
 * that unknown ids are refused. Every test first waits for the model to finish loading and builds
 * unsaved cards with id -1, whose ids are filled in by saving. Each test removes what it adds,
 * because the model is shared across tests.
 */
package app.bdd

import android.app.Application
import android.content.Context
import androidx.lifecycle.Observer
import androidx.test.core.app.ApplicationProvider
import app.coupon.CouponStore
import app.coupon.WalletStore
import imageloading.CardImageUtils
import model.CardRecord
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.waitFor

/** Cards and coupons kept through CardModel and the two stores. */
@RunWith(RobolectricTestRunner::class)
class CardDataTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Blocks until loading holds true; every model used here goes through it, so no test reads
     * cards before that.
     */
    private fun loaded(model: CardModel): CardModel {
        waitFor("cards") { model.loading.value == true }
        return model
    }

    private fun model() = loaded(CardModel.get(app))

    /**
     * The page a card lands on comes from sortIndex. The format is fixed to QR_CODE, so only
     * title, number and page vary between tests.
     */
    private fun card(title: String, number: String, page: Int = 0) = CardRecord(-1).apply {
        this.title = title
        this.number = number
        format = "QR_CODE"
        sortIndex = page
    }

    @Test
    fun savedCardComesBackWithAllFieldsFromAFreshLoad() {
        val logo = CardImageUtils.newPictFile(app).apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val card = card("Bakery", "O'Neil-1001").apply {
            owner = "Ann"
            validity = 1_700_000_000_000L
            filePath = logo.absolutePath
        }
        model().updateCard(card)

        // A second instance built through the Context constructor holds nothing from the first in
        // memory, so the fields checked below must have survived the round trip through the store.
        val fresh = loaded(CardModel::class.java.getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(app))
        val read = fresh.getCardById(card.id)!!
        assertEquals(
            listOf("Bakery", "O'Neil-1001", "QR_CODE", "Ann", 1_700_000_000_000L, logo, 0),
            listOf(read.title, read.number, read.format, read.owner, read.validity, read.file, read.sortIndex)
        )
        assertTrue(read in fresh.getCardsOnPage(0))
        // A quote in a looked-up value is a value, not SQL.
        val store = WalletStore.get(app)
        assertEquals(card.id, store.getIdByValue("O'Neil-1001"))
        assertEquals(-1, store.getIdByValue("' OR ''='"))
        // Removal through the shared model keeps the store clean for later tests.
        model().removeCard(card.id)
    }

    @Test
    fun couponIsListedByItsCardFoundByValueAndDeletedWithTheCard() {
        val model = model()
        val card = card("Florist", "CARD-2001").also { model.updateCard(it) }
        val coupon = Coupon(-1, card.id).apply {
            value = "CPN-2001"
            amount = 7.5
            validity = 1_800_000_000_000L
            note = "gift"
        }
        model.persistRecord(coupon)

        // The coupon's id was assigned by persistRecord, and it must be the only key listed under
        // the card.
        assertArrayEquals(intArrayOf(coupon.id), model.getRecordKeys(card.id))
        assertEquals(coupon.id, CouponStore.get(app).findIdByValue("CPN-2001"))
        val read = model.getRecord(coupon.id)!!
        assertEquals(
            listOf(card.id, "CPN-2001", 7.5, 1_800_000_000_000L, false, "gift"),
            listOf(read.card, read.value, read.amount, read.validity, read.used, read.note)
        )

        // Removing the card takes its coupons with it: the coupon is gone from the model, and
        // looking it up by value gives -1.
        model.removeCard(card.id)
        assertNull(model.getRecord(coupon.id))
        assertNull(WalletStore.get(app).getRecordById(card.id))
        assertEquals(-1, CouponStore.get(app).findIdByValue("CPN-2001"))
    }

    @Test
    fun updateOrDeleteOfAnUnknownIdThrows() {
        val unknown = 999_999
        // 999999 is taken to be free. Each store refuses an update or delete of a missing row with
        // IllegalArgumentException rather than doing nothing.
        assertThrows(IllegalArgumentException::class.java) {
            WalletStore.get(app).updateRecord(card("Nobody", "none").apply { id = unknown })
        }
        assertThrows(IllegalArgumentException::class.java) { WalletStore.get(app).deleteRecord(unknown) }
        assertThrows(IllegalArgumentException::class.java) { CouponStore.get(app).update(Coupon(unknown, 1)) }
        assertThrows(IllegalArgumentException::class.java) { CouponStore.get(app).delete(unknown) }
    }

    @Test
    fun aCardOnTheLastPageAppendsAPageAndItsRemovalDropsIt() {
        val model = model()
        val events = ArrayList<String>()
        // Each change is recorded as type:pageIndex. The observer is removed before the assertion,
        // so no later change can join the list.
        val observer = Observer<PageChange> { events += "${it.type}:${it.pageIndex}" }
        model.pageChanges.observeForever(observer)
        val last = model.pageCount - 1
        val card = card("Gym", "CARD-3001", last)
        model.updateCard(card)
        // With last = 2 there are three pages, and a card on page 2 makes the count 4, putting a
        // new page after the card's.
        assertEquals(last + 2, model.pageCount)
        model.removeCard(card.id)
        model.pageChanges.removeObserver(observer)

        // The removal reloads its page (so an emptied page shows its empty view), then drops the trailing page.
        assertEquals(listOf("1:${last + 1}", "3:$last", "3:$last", "2:${last + 1}"), events)
        assertEquals(last + 1, model.pageCount)
    }

    @Test
    fun searchKeepsTheCardsWhoseTitleHoldsTheText() {
        val model = model()
        val page = model.pageCount - 1
        val coffee = card("Coffee House", "CARD-4001", page).also { model.updateCard(it) }
        val books = card("Bookshop", "CARD-4002", page).also { model.updateCard(it) }
        try {
            // Leading and trailing spaces and letter case are ignored, so " house " matches
            // "Coffee House" but not "Bookshop".
            model.setSearchQuery(" house ")
            assertArrayEquals(arrayOf(coffee), model.getCardsOnPage(page))
            model.setSearchQuery("garden")
            assertTrue(model.isPageEmpty(page))
            model.setSearchQuery("")
            assertEquals(setOf(coffee, books), model.getCardsOnPage(page).toSet())
        } finally {
            // The query lives in the shared model, so it is reset even when an assertion fails.
            model.setSearchQuery("")
            model.removeCard(coffee.id)
            model.removeCard(books.id)
        }
    }
}
