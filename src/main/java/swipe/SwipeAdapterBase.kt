/*
 * Base for lists whose rows can be swiped away with an undo window. A touch listener on the
 * attached RecyclerView drags a row's swipe view. When the row is released past half its width,
 * its key enters pending, and a main-thread ticker reports progress until the delay runs out and
 * the row is removed. Binding checks pending, so a waiting row keeps its undo state across
 * rebinds.
 */
package swipe

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min

/**
 * An adapter whose rows are removed by swiping their swipe view sideways. A row swiped further
 * than half its width waits [undoDelayMs] ms, bound with [bindItemWithClick] (its swipe view
 * hidden, so the undo view beneath shows), then goes with [removeItem]; [restoreByKey] puts it
 * back before that.
 */
abstract class SwipeAdapterBase<VH : SwipeViewHolderBase>(private val undoDelayMs: Long) :
    RecyclerView.Adapter<VH>() {

    /**
     * Ticks run on the main thread, alongside the touch events and binding that also change
     * pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Start time of each row waiting for its removal, by key.
    private val pending = LinkedHashMap<Any, Long>()
    private var recyclerView: RecyclerView? = null

    /**
     * A negative result is treated as a key no longer in the data, and every caller then skips its
     * notify.
     */
    abstract fun positionOf(key: Any): Int
    abstract fun removeItem(position: Int)
    abstract fun getKey(position: Int): Any
    abstract fun bindItem(holder: VH, position: Int)
    abstract fun bindItemWithClick(holder: VH, position: Int)

    override fun onBindViewHolder(holder: VH, position: Int) {
        val swipeView = holder.getSwipeView()
        // Pending is looked up by key rather than position, so a row keeps its state when rows
        // above it move.
        val start = pending[getKey(position)]
        if (start != null) {
            swipeView.visibility = View.INVISIBLE
            bindItemWithClick(holder, position)
            (holder as? SwipeListener)?.onSwipeProgress(progressOf(start))
        } else {
            swipeView.visibility = View.VISIBLE
            // A recycled holder may still carry the offset of an earlier drag, so it is reset
            // here.
            swipeView.translationX = 0f
            (holder as? SwipeListener)?.onSwipe(0f)
            bindItem(holder, position)
        }
    }

    /** Puts a swiped row back: its wait is dropped and it is bound at rest again. */
    fun restoreByKey(key: Any) {
        if (pending.remove(key) == null) return
        val position = positionOf(key)
        if (position >= 0) notifyItemChanged(position)
    }

    /** Ends every wait now: each swiped row is removed. */
    fun closeAllItems() {
        // Iterates over a copy because finishWait removes keys from the map during the loop.
        for (key in pending.keys.toList()) finishWait(key)
    }

    /**
     * With undoDelayMs at 3000, 1500 ms elapsed gives 0.5; past 3000 ms it stays at 1.
     */
    private fun progressOf(start: Long): Float =
        min(1f, (SystemClock.uptimeMillis() - start).toFloat() / undoDelayMs)

    private fun startWait(key: Any) {
        // uptimeMillis is monotonic, so changes to the wall clock don't shorten the wait.
        pending[key] = SystemClock.uptimeMillis()
        val position = positionOf(key)
        if (position >= 0) notifyItemChanged(position)
        handler.postDelayed(object : Runnable {
            override fun run() {
                // A restore or finish elsewhere has removed the key, which ends this chain of
                // ticks.
                val start = pending[key] ?: return
                // The screen is gone (rotated, closed): its row stays, the new screen shows it again.
                if (recyclerView?.isAttachedToWindow != true) return
                val progress = progressOf(start)
                if (progress >= 1f) {
                    finishWait(key)
                    return
                }
                // There is no holder when the row is off screen; its progress then shows on the
                // next bind.
                val holder = recyclerView?.findViewHolderForAdapterPosition(positionOf(key))
                (holder as? SwipeListener)?.onSwipeProgress(progress)
                handler.postDelayed(this, TICK_MS)
            }
        }, TICK_MS)
    }

    private fun finishWait(key: Any) {
        // A key that was already removed or restored is ignored, so a row is never removed twice.
        if (pending.remove(key) == null) return
        val position = positionOf(key)
        if (position >= 0) {
            // The data changes before the notify, so the list sees a matching item count.
            removeItem(position)
            notifyItemRemoved(position)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // The listener follows the adapter, added on attach and removed on detach, so it never
        // drives a list the adapter has left.
        recyclerView.addOnItemTouchListener(touchListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnItemTouchListener(touchListener)
        this.recyclerView = null
    }

    /**
     * Follows a sideways drag that starts on a row at rest. Once the drag passes the touch slop,
     * the list takes the events from the row (its click is cancelled) and moves its swipe view.
     */
    private val touchListener = object : RecyclerView.OnItemTouchListener {
        private var holder: SwipeViewHolderBase? = null
        private var downX = 0f
        private var downY = 0f
        private var swiping = false

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    swiping = false
                    downX = e.x
                    downY = e.y
                    // Only rows at rest can be dragged; a pending row, or one without a position,
                    // gets no holder, so its drag is ignored.
                    holder = rv.findChildViewUnder(e.x, e.y)
                        ?.let { rv.getChildViewHolder(it) as? SwipeViewHolderBase }
                        ?.takeIf { it.bindingAdapterPosition >= 0 &&
                                !pending.containsKey(getKey(it.bindingAdapterPosition)) }
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.x - downX
                    val slop = ViewConfiguration.get(rv.context).scaledTouchSlop
                    // With a slop of 8 px, a move of 12 right and 5 down starts a swipe; 12 right
                    // and 20 down stays a scroll.
                    if (holder != null && abs(dx) > slop && abs(dx) > abs(e.y - downY)) {
                        swiping = true
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                        move(dx)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> holder = null
            }
            // Once this returns true, the rest of the gesture goes to onTouchEvent and the child
            // receives a cancel.
            return swiping
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            val dx = e.x - downX
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> move(dx)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val row = holder ?: return
                    val position = row.bindingAdapterPosition
                    // For a 600 px swipe view the threshold is 300 px in either direction: dx −350
                    // starts the wait, while dx 250 springs back.
                    if (e.actionMasked == MotionEvent.ACTION_UP && position >= 0 &&
                        abs(dx) > row.getSwipeView().width / 2f) {
                        startWait(getKey(position))
                    } else {
                        // A cancel or a short drag snaps back at once, without animation.
                        move(0f)
                    }
                    holder = null
                    swiping = false
                }
            }
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

        private fun move(offset: Float) {
            val row = holder ?: return
            row.getSwipeView().translationX = offset
            (row as? SwipeListener)?.onSwipe(offset)
        }
    }

    companion object {
        /**
         * 50 ms gives about 20 progress updates a second.
         */
        private const val TICK_MS = 50L
    }
}
