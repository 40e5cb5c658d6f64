/*
 * Keeps an in-memory copy of the card records, grouped into pages by their sortIndex, and the
 * coupon data reached through CouponStore. The init block loads every record from WalletStore on a
 * background thread, swaps the result in on the main thread and then sets loading to true. Card
 * edits change the database and the page cache together, and emit PageChange and RecordChange
 * events for observers. The page index, display type and search text are read from default shared
 * preferences at construction and written back when they change.
 */
package app.bdd

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.preference.PreferenceManager
import app.coupon.CouponStore
import app.coupon.WalletStore
import app.livedata.EventLiveData
import app.livedata.StateLiveData
import app.scope.appScope
import app.util.SingletonHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.TreeMap
import kotlin.math.max
import model.CardRecord

class CardModel private constructor(context: Context) {

    private val database = WalletStore.get(context)
    private val store = CouponStore.get(context)
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private var pageIndex = prefs.getInt("pageIndex", 0)
    var displayType = prefs.getInt("displayType", 0)
        private set
    private var searchText = prefs.getString("searchText", "")!!

    /**
     * Index i holds the records whose sortIndex is i; once loading is done the list always ends
     * with one empty page. Until then it is empty, so page lookups should wait for loading to be
     * true.
     */
    private var pages = ArrayList<MutableList<CardRecord>>()
    private var cardsById = TreeMap<Int, CardRecord>()

    private val pageIndexSource = StateLiveData(pageIndex)
    val pageIndexLive: LiveData<Int> = pageIndexSource

    private val loadingSource = StateLiveData(false)
    val loading: LiveData<Boolean> = loadingSource

    private val pageChangesSource = EventLiveData<PageChange>()
    val pageChanges: LiveData<PageChange> = pageChangesSource

    private val recordChangesSource = EventLiveData<RecordChange>()
    val recordChanges: LiveData<RecordChange> = recordChangesSource

    val allCards: Array<CardRecord> get() = cardsById.values.toTypedArray()

    init {
        // Loads every page from the database in the background, then publishes it on the main thread
        appScope.launch(Dispatchers.Default) {
            // Pages are built into locals and assigned in one step on the main thread, so readers
            // never see a half-loaded cache.
            var maxPage = 0
            val cards = TreeMap<Int, CardRecord>()
            val pages = ArrayList<MutableList<CardRecord>>()
            val isEmpty = database.countRecords == 0

            if (!isEmpty) {
                maxPage = database.getMaxViewIndex()
                var i = 0
                while (i <= maxPage) {
                    val page = ArrayList<CardRecord>()
                    pages.add(page)
                    for (cardId in database.getIdsByViewIndex(i)) {
                        // Ids with no matching record are skipped, leaving their page shorter or
                        // empty.
                        val record = database.getRecordById(cardId) ?: continue
                        cards[cardId] = record
                        page.add(record)
                    }
                    // SQL orders by name only; the pages keep CardRecord's order (title, then number).
                    page.sort()
                    ++i
                }
            }
            // The trailing empty page is added even when the database is empty, so a fresh install
            // still has one page.
            pages.add(ArrayList())

            withContext(Dispatchers.Main) {
                this@CardModel.pages = pages
                this@CardModel.cardsById = cards
                loadingSource.postValue(true)
            }
        }
    }

    suspend fun getOwners(callback: (Array<String>) -> Unit) {
        // coroutineScope suspends the caller until the launched query has finished and the
        // callback has run on the main thread.
        coroutineScope {
            launch(Dispatchers.Default) {
                val owners = database.getOwners()
                withContext(Dispatchers.Main) {
                    callback(owners)
                }
            }
        }
    }

    private fun addToCache(card: CardRecord) {
        val pageIndex = card.sortIndex
        // Adding an id that is already cached throws after the put has already replaced the entry.
        if (cardsById.put(card.id, card) != null) {
            throw IllegalStateException("Record already in cache")
        }
        // Keeps an empty page after the target page: with pages 0, 1 and an empty 2, adding to
        // page 2 appends page 3 and emits one PageChange with code 1.
        while (pageIndex >= pages.size - 1) {
            pages.add(ArrayList())
            pageChangesSource.value = PageChange(1, pages.size - 1)
        }
        val page = pages[pageIndex]
        page.add(card)
        page.sort()
        pageChangesSource.value = PageChange(3, pageIndex)
    }

    private fun removeFromCache(card: CardRecord) {
        val pageIndex = card.sortIndex
        // Identity check: the cached object must be the same instance passed in, not just an equal
        // one.
        if (cardsById.remove(card.id) !== card) {
            throw IllegalStateException("Not the same record in cache")
        }
        val page = pages[pageIndex]
        if (!page.remove(card)) {
            throw IllegalStateException("BUG: No card in page")
        }
        pageChangesSource.value = PageChange(3, pageIndex)
        // Trims trailing pages down to a single empty one: with [A], [B], [] and B removed, the
        // last page is dropped, emitting PageChange(2, 2), then the loop stops because page 0 is
        // not empty.
        while (pages.size > 1) {
            if (pages[pages.size - 2].isNotEmpty()) break
            pages.removeAt(pages.size - 1)
            pageChangesSource.value = PageChange(2, pages.size)
        }
    }

    fun persistRecord(record: Coupon) {
        // A negative id is inserted; any other id is updated in place.
        if (record.id < 0) {
            store.insert(record)
        } else store.update(record)
    }

    fun setDisplayType(value: Int) {
        if (displayType == value) return
        displayType = value
        prefs.edit().putInt("displayType", displayType).apply()
    }

    fun setPageIndex(index: Int) {
        if (pageIndex != index) {
            pageIndex = index
            pageIndexSource.value = index
            prefs.edit().putInt("pageIndex", index).apply()
        }
    }

    fun moveCard(cardId: Int, pageIndex: Int) {
        val card = cardsById[cardId] ?: return
        if (card.sortIndex == pageIndex) return
        // Must run before sortIndex changes, because removeFromCache finds the page through
        // card.sortIndex.
        removeFromCache(card)
        // The cache changes before the database write, with a RecordChange sent after removal and
        // again after re-adding.
        recordChangesSource.value = RecordChange(-3, card)
        card.sortIndex = pageIndex
        addToCache(card)
        recordChangesSource.value = RecordChange(-4, card)
        database.updateRecord(card)
    }

    fun setSearchQuery(text: String) {
        if (searchText == text) return
        searchText = text
        // Index -1 in this event refers to no single page.
        pageChangesSource.value = PageChange(3, -1)
        prefs.edit().putString("searchText", text).apply()
    }

    fun isPageEmpty(pageIndex: Int): Boolean {
        val search = searchText.trim()
        // Search text is trimmed and matched, case-insensitively, against the title only.
        return if (search.isEmpty()) pages[pageIndex].isEmpty()
        else pages[pageIndex].none { it.title.contains(search, ignoreCase = true) }
    }

    fun getCardById(cardId: Int): CardRecord? = cardsById[cardId]

    fun getCardsOnPage(pageIndex: Int): Array<CardRecord> {
        val search = searchText.trim()
        return (if (search.isEmpty()) pages[pageIndex]
        else pages[pageIndex].filter { it.title.contains(search, ignoreCase = true) }).toTypedArray()
    }

    /**
     * The max keeps the count at one while the page list is still empty before loading.
     */
    val pageCount: Int get() = max(1, pages.size)

    fun getPageIndex(): Int = pageIndex

    fun getSearchQuery(): String = searchText

    /**
     * Unlike isPageEmpty, this ignores the current search text.
     */
    fun hasCardsOnPage(pageIndex: Int): Boolean = pages[pageIndex].isNotEmpty()

    fun removeCard(cardId: Int) {
        val card = cardsById[cardId] ?: throw IllegalStateException("Card not found")
        removeFromCache(card)
        recordChangesSource.value = RecordChange(-5, card)
        database.deleteRecord(cardId)
    }

    fun removeRecord(recordId: Int) {
        store.delete(recordId)
    }

    fun updateCard(record: CardRecord) {
        // A negative id is treated as a record that is not stored yet.
        if (record.id < 0) {
            database.insertRecord(record)
            addToCache(record)
            recordChangesSource.value = RecordChange(-1, record)
        } else {
            // The stored name is read before the update so a title change can be detected and the
            // page re-sorted.
            val oldName = database.getNameById(record.id) ?: throw IllegalStateException("Record not found in BDD")
            database.updateRecord(record)
            if (oldName != record.title) {
                val page = pages[record.sortIndex]
                page.sort()
                pageChangesSource.value = PageChange(3, record.sortIndex)
            }
            recordChangesSource.value = RecordChange(-2, record)
        }
    }

    fun getRecord(recordId: Int): Coupon? = store.getCoupon(recordId)

    fun getCouponCount(cardId: Int): Int = store.countByCard(cardId)

    fun getRecordKeys(cardId: Int): IntArray = store.getIdsByCard(cardId)

    /**
     * The constructor is private, so instances are obtained through SingletonHolder, which
     * receives the constructor as a factory taking a Context.
     */
    companion object : SingletonHolder<CardModel, Context>(::CardModel)
}
