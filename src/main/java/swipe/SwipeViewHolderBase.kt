/*
 * Gives the adapter the view it translates and hides; the rest of the row stays in place
 * underneath.
 */
package swipe

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of a [SwipeAdapterBase]; the swipe view is the part that follows the finger.
 */
abstract class SwipeViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun getSwipeView(): View
}
