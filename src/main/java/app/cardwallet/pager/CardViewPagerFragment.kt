/*
 * Shows one page of the card wallet as a RecyclerView list or grid, where the page number comes
 * from the arguments set by newInstance. onAttach reads that index and the shared CardModel, and
 * onCreateView inflates the binding. onViewCreated builds the recycler once the layout has a size,
 * because the column count depends on the root view's width. The fragment and its CardListAdapter
 * first watch model.loading, and they subscribe to page and record changes only after loading
 * reports true. onDestroyView detaches those observers, and each bound row fills its holder in a
 * coroutine and wires tap-to-open and long-press drag.
 */
package app.cardwallet.pager

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.observer.CallbackObserver
import app.binding.CardViewPagerBinding
import app.bdd.RecordChange
import app.bdd.CardModel
import model.CardRecord
import app.bdd.PageChange
import format.DateFormats
import com.valsara.cardwallet.R
import com.valsara.cardwallet.activity.ShowCardActivity
import com.valsara.cardwallet.activity.widget.ItemDraggableViewPager
import imageloading.BarCodeUtils
import imageloading.CardImageUtils
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

class CardViewPagerFragment : Fragment() {
    private lateinit var model: CardModel
    private lateinit var binding: CardViewPagerBinding
    /**
     * The page shown here, read in onAttach; it stays 0 until then.
     */
    private var viewIndex: Int = 0

    /**
     * A PageChange with a negative pageIndex applies to all pages, so it refreshes this page too.
     */
    private val cardStateObserver = CallbackObserver<PageChange>{
        if (it.pageIndex < 0 ||it.pageIndex == viewIndex) {
            updateVisibility()
        }
    }

    /**
     * Runs on every loading emission, but only a true value refreshes the overlay views and starts
     * listening for page changes.
     */
    private val readyObserver = CallbackObserver<Boolean> { ready ->
        if (ready) {
            updateVisibility()
            model.pageChanges.observeForever(cardStateObserver)
        }
    }
    /**
     * Holds a snapshot array of the page's cards. The array is refreshed wholesale by reloadCards
     * or one slot at a time by onCardUpdated. The display type is read once at construction, so
     * each adapter keeps one layout.
     */
    class CardListAdapter(private val activity: FragmentActivity, private val viewIndex: Int, private val model: CardModel) :
        RecyclerView.Adapter<CardViewHolder>() {
        private val inflater = LayoutInflater.from (activity)
        // 0: detail list, 1: icon grid
        private val displayType = model.displayType

        private var cards = emptyArray<CardRecord>()

        private val cardEventObserver = CallbackObserver<RecordChange> {
            // A card's sortIndex is compared with this page index, so events for cards on other
            // pages are ignored; unknown event types throw.
            if (it.card.sortIndex == viewIndex) {
                when (it.type) {
                    -1, -4 -> onCardAdded(it.card)
                    -2 -> onCardUpdated(it.card)
                    -3, -5 -> onCardRemoved(it.card)
                    else -> throw IllegalArgumentException("Invalid card state")
                }
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        private fun reloadCards() {
            // A page at or past pageCount gets an empty list without calling getCardsOnPage.
            cards = if (viewIndex >= model.pageCount) emptyArray() else  model.getCardsOnPage(viewIndex)
            notifyDataSetChanged()
        }

        // event type 3 reloads the whole page
        private val dataSetObserver = CallbackObserver<PageChange> {
            if (it.type == 3 && (it.pageIndex < 0 || it.pageIndex == viewIndex)) {
                reloadCards()
            }
        }

        private val readyObserver = CallbackObserver<Boolean> { ready ->
            if (ready) {
                reloadCards()
                // Record and page events are subscribed only after the first reload, so they act
                // on a loaded array.
                model.recordChanges.observeForever(cardEventObserver)
                model.pageChanges.observeForever(dataSetObserver)
            }
        }

        private fun onCardAdded(card: CardRecord) {
            // binarySearch needs cards sorted by CardRecord's ordering. A card already present
            // needs no reload.
            val index = cards.binarySearch(card)
            if (index >= 0) return
            reloadCards()
        }

        /**
         * A card not in the array is ignored; a found card triggers a full reload rather than a
         * single-row removal.
         */
        private fun onCardRemoved(card: CardRecord) {
            val index = cards.binarySearch(card)
            if (index >= 0) reloadCards()
        }

        private fun onCardUpdated(card: CardRecord) {
            val index = cards.binarySearch(card)
            // The updated card must still match its old entry under CardRecord's ordering; if its
            // sort position changed, it is not found and the update is dropped here.
            if (index < 0) return
            cards[index] = card

            // Only this row is rebound, unlike adds and removals, which reload the whole page.
            notifyItemChanged(index)
        }

        /**
         * Registers only the loading observer; the record and page observers follow once loading
         * emits true, and stopObserving removes all three.
         */
        fun startObserving() {
            model.loading.observeForever(readyObserver)
        }

        fun stopObserving() {
            model.loading.removeObserver(readyObserver)
            model.recordChanges.removeObserver(cardEventObserver)
            model.pageChanges.removeObserver(dataSetObserver)
        }
        override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
            // setView is a suspend function, so binding runs in a coroutine tied to the activity's
            // lifecycle rather than the fragment's view.
            activity.lifecycleScope.launch {
                holder.setView(cards[position])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
            val view = when (displayType) {
                0 -> inflater.inflate(R.layout.fragment_card_detail, parent, false)
                1 -> inflater.inflate(R.layout.fragment_card_grid, parent, false)
                else -> throw AssertionError("BUG")
            }
            // The tag is the CardRecord set by bindCard, so a click on an unbound holder does
            // nothing.
            view.setOnClickListener {
                val card = it.tag
                if (card != null && card is CardRecord) {
                    val intent = Intent(activity, ShowCardActivity::class.java)
                    intent.putExtra("CardID", card.id)
                    intent.putExtra("2dCode", BarCodeUtils.isTwoDimensional(card.format))
                    activity.startActivity(intent)
                }
            }
            return when (displayType) {
                0 -> CardDetailViewHolder(view)
                1 -> CardIconViewHolder(view)
                else -> throw AssertionError("BUG")
            }
        }

        override fun getItemCount(): Int {
            return cards.size
        }

        override fun getItemViewType(position: Int): Int {
            // Every row shares one view type, so the recycler never mixes detail and grid holders.
            return displayType
        }
    }


    /**
     * Needs the laid-out width, so onViewCreated calls it only once the recycler has a size.
     */
    private fun setupRecycler() {
        var ctx = context ?: return

        var act : FragmentActivity? = null
        // The context may wrap the activity in layers; unwrap until a FragmentActivity appears,
        // and give up if none does.
        while (ctx is ContextWrapper) {
            if (ctx is FragmentActivity) {
                act = ctx
                break
            }
            ctx = ctx.baseContext
        }
        val activity = act ?: return

        val recycler = binding.cardList
        recycler.setHasFixedSize(true)
        val resources = recycler.rootView.context.resources

        // This is the width of the whole root view, not of the recycler itself.
        val viewPortWidth = recycler.rootView.width

        // Columns are the width divided by the preferred item width, rounded and at least 1. For
        // example, 1080 px over 300 px gives 3.6, so 4 columns; a width of 0 still gives 1.
        val columns = when(model.displayType) {
            1 -> {
                val preferredWidth = resources.getDimension(R.dimen.cardIconWidthOptimum)
                max(1, (viewPortWidth/preferredWidth).roundToInt())
            }
            0 -> {
                val preferredWidth = resources.getDimension(R.dimen.cardListWidthOptimum)
                max(1, (viewPortWidth/preferredWidth).roundToInt())
            }
            else -> throw IllegalArgumentException("Illegal display type")
        }

        recycler.layoutManager = GridLayoutManager(activity, columns)
        val adapter = CardListAdapter(activity, viewIndex, model)
        recycler.adapter = adapter
        adapter.startObserving()
        // The fragment watches loading separately from the adapter, so it can update its overlay
        // views independently.
        model.loading.observeForever(readyObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = binding.cardList
        // Before the first layout pass the size is 0 and the grid would get one column. Setup
        // therefore waits for a global layout, and the listener removes itself first so setup runs
        // once.
        if (recycler.width > 0 && recycler.height > 0) {
            setupRecycler()
        } else {
            recycler.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    recycler.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    setupRecycler()
                }
            })
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // requireArguments throws if the fragment has no arguments, so it must be created through
        // newInstance or given equivalent arguments.
        viewIndex = requireArguments().getInt(VIEW_INDEX, 0)
        model = CardModel.get(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = CardViewPagerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // observeForever registrations are not bound to any lifecycle, so they are removed here by
        // hand along with the adapter's.
        model.pageChanges.removeObserver(cardStateObserver)
        model.loading.removeObserver(readyObserver)
        val recycler = binding.cardList
        val adapter = recycler.adapter
        if (adapter is CardListAdapter) {
            adapter.stopObserving()
        }
    }
    /**
     * A page past the last one shows the end view. An empty page shows the empty view if
     * hasCardsOnPage is true, and the end view otherwise. In these cases the container is shown; a
     * page with cards hides the container and leaves both inner views as they were.
     */
    private fun updateVisibility() {
        binding.cardContainer.visibility =
            if (viewIndex >= model.pageCount) {
                binding.endView.visibility = View.VISIBLE
                binding.emptyView.visibility = View.INVISIBLE
                View.VISIBLE
            } else if (model.isPageEmpty(viewIndex)) {
                if (model.hasCardsOnPage(viewIndex)) {
                    binding.endView.visibility = View.INVISIBLE
                    binding.emptyView.visibility = View.VISIBLE
                } else {
                    binding.endView.visibility = View.VISIBLE
                    binding.emptyView.visibility = View.INVISIBLE
                }
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
    }

    /**
     * Both inflated layouts must contain cardName, cardLogo and cardAlarm views, since every
     * holder looks them up here.
     */
    @Suppress("PropertyName")
    abstract class CardViewHolder(viewItem: View) :
        RecyclerView.ViewHolder(viewItem) {
        protected val cardName: TextView = viewItem.findViewById(R.id.cardName)
        protected val cardLogo: ImageView = viewItem.findViewById(R.id.cardLogo)
        private val cardAlarm: ImageView = viewItem.findViewById(R.id.cardAlarm)

        private fun startCardDrag(card: CardRecord, holder: CardViewHolder, view: View): Boolean {
            // The second MIME type carries the card's sortIndex as text and the intent carries the
            // card id, so the drag data holds both the card's page and its identity.
            val clipDesc =  ClipDescription(card.title,  arrayOf(ClipDescription.MIMETYPE_TEXT_INTENT,  card.sortIndex.toString()))
            val intent = Intent()

            intent.putExtra("CardID", card.id)
            val clipData = ClipData(clipDesc, ClipData.Item(intent))
            with(holder.itemView) {
                // startDragAndDrop exists from API 24; older devices use the deprecated startDrag
                // with the same shadow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    startDragAndDrop(clipData, ItemDraggableViewPager.Companion.createDragShadow(this), null, 0)
                }
                else {
                    @Suppress("DEPRECATION")
                    startDrag(clipData, ItemDraggableViewPager.Companion.createDragShadow(this), null, 0)
                }
            }
            // Returning true consumes the long click, so no click follows it.
            return true
        }

        private fun bindCard(card: CardRecord) {
            // The click listener set in onCreateViewHolder reads this tag to find the card.
            itemView.tag = card
            itemView.setOnLongClickListener { view ->
                startCardDrag(card, this, view)
            }
        }
        internal open suspend fun setView(card: CardRecord) {
            bindCard(card)
            cardLogo.apply {
                val image = card.file
                visibility = if (image != null) {
                    // The file is kept on the view under image_file_tag before the bitmap is
                    // requested, so the view carries the file it is meant to show.
                    setTag(R.id.image_file_tag, image)
                    CardImageUtils.displayBitmapWhenReady(card, this)
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
            val timeStamp = card.validity
            // Negative validity means no alarm. Otherwise the alarm shows when expiry is less than
            // 30 days (2,592,000,000 ms) away or already past; for example, a card expiring in 10
            // days shows it.
            cardAlarm.visibility = if (timeStamp < 0L || timeStamp - (60L * 60L * 24L * 30L) * 1000L >= System.currentTimeMillis()) View.INVISIBLE else View.VISIBLE
        }
    }

    @Suppress("PropertyName")
    class CardDetailViewHolder (viewItem: View) :   CardViewHolder(viewItem) {
        private val cardValue: TextView = viewItem.findViewById(R.id.cardValue)
        private val cardOwner: TextView = viewItem.findViewById(R.id.cardOwner)
        private val cardValidity: TextView = viewItem.findViewById(R.id.cardValidity)

        /**
         * Fills the shared views first, then the detail-only text fields.
         */
        override suspend fun setView(card: CardRecord) {
            super.setView(card)
            cardName.text = card.title
            cardLogo.visibility = if (card.file != null)  View.VISIBLE else View.INVISIBLE
            cardValue.text = card.number
            cardOwner.text = card.owner
            val timeStamp = card.validity
            // A validity of 0 or below leaves the date text blank.
            cardValidity.text = if (timeStamp > 0L)  DateFormats.dateFormat().format(timeStamp) else ""
        }
    }
    @Suppress("PropertyName")
    class CardIconViewHolder (viewItem: View)
        : CardViewHolder(viewItem) {
        override suspend fun setView(card: CardRecord) {
            super.setView(card)
            // A card with an image shows only its logo; the title appears only when there is no
            // image.
            cardName.text = if (card.file != null) "" else card.title
        }
    }

    companion object {
        private const val VIEW_INDEX = "ViewIndex"
        /**
         * Stores the page index in the arguments, where onAttach reads it back.
         */
        fun newInstance(viewIndex: Int): CardViewPagerFragment {
            val fragment = CardViewPagerFragment()
            val arguments = Bundle()
            arguments.putInt(VIEW_INDEX, viewIndex)
            fragment.arguments = arguments
            return fragment
        }
    }
}
