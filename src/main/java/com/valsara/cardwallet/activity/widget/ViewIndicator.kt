/*
 * Shows a row of at most seven dots for the card model's pages, brightening the dot of the current
 * page, and a tap on a dot sets that page. Attaching to the window observes the loading flag, and
 * each loading update registers the page-index and page-change observers and rebuilds the dots.
 * Detaching removes all three observers.
 */
package com.valsara.cardwallet.activity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.valsara.cardwallet.R
import app.bdd.CardModel
import app.bdd.PageChange
import app.observer.CallbackObserver
import kotlin.math.max
import kotlin.math.min

/**
 * view indicator pagination widget
 */
class ViewIndicator(
    ctx: Context,
    attrs: AttributeSet?
) : LinearLayout(ctx, attrs, 0) {

    private val model = CardModel.get(context)

    /**
     * -1 matches no dot, so no dot is bright until the model sends an index.
     */
    private var currentIndex = -1

    private val pageIndexObserver: CallbackObserver<Int> = CallbackObserver {
        setViewIndicator(it)
    }

    private val pageChangeObserver = CallbackObserver<PageChange> {
        rebuildViews()
    }

    // registers the page observers and rebuilds the dots once the model reports a change
    private val loadingObserver: CallbackObserver<Boolean> = CallbackObserver {
        model.pageIndexLive.observeForever(pageIndexObserver)
        model.pageChanges.observeForever(pageChangeObserver)
        rebuildViews()
    }

    private fun rebuildViews(){
        removeAllViews()
        val n = min(N_VISIBLE, model.pageCount)
        for(i in 0 until n) {
            val view = ImageView(context)
            view.setImageResource(R.drawable.view_indicator)
            view.setOnClickListener{ onItemClicked(view) }
            addView(view)
        }
        // Reapplies the last index so the new dots get their tags and the bright dot stays after a
        // rebuild.
        setViewIndicator(currentIndex)
    }

    private fun onItemClicked(view: View) {
        // The tag holds the absolute page index that setViewIndicator stored, not the dot's
        // position.
        val i = view.tag as Int
        model.setPageIndex(i)
    }

    init {
        orientation = HORIZONTAL
    }

    private fun setViewIndicator(index: Int){
        val n = childCount
        val count = model.pageCount
        // Slides the window so the selected page sits fourth where it can; for 10 pages and index
        // 8, offset is min(3, 5) = 3, so the dots show pages 3 to 9 and dot 5 is bright.
        val offset = if(count > N_VISIBLE) min(count - N_VISIBLE, max(0, index - 3)) else 0
        for(idx in 0 until n) {
            val view = getChildAt(idx)
            view.tag = idx + offset
            view.alpha = if((idx + offset) == index) 1.0f else 0.4f
        }
        currentIndex = index
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        model.loading.observeForever(loadingObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        model.loading.removeObserver(loadingObserver)
        model.pageIndexLive.removeObserver(pageIndexObserver)
        model.pageChanges.removeObserver(pageChangeObserver)
    }

    companion object {
        private const val N_VISIBLE = 7
    }

}
