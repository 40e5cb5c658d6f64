/*
 * Finds a main screen page among the activity's CardViewPagerFragments by its ViewIndex argument,
 * taking the last one that has a view. It also lists the rows that the page's card RecyclerView
 * has attached.
 */
package testing

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.cardwallet.pager.CardViewPagerFragment
import com.valsara.cardwallet.R
import com.valsara.cardwallet.activity.MainActivity

/** The view of the main screen's page [index]. */
fun page(main: MainActivity, index: Int): View =
    main.supportFragmentManager.fragments.filterIsInstance<CardViewPagerFragment>()
        .last { it.view != null && it.requireArguments().getInt("ViewIndex") == index }.requireView()

/** The card rows that page [index] of the main screen shows now. */
fun rows(main: MainActivity, index: Int): List<View> {
    val list = page(main, index).findViewById<RecyclerView>(R.id.cardList)
    // Only rows attached now, not every item of the adapter.
    return (0 until list.childCount).map { list.getChildAt(it) }
}
