/*
 * A callback that moves the pager to each page index the store publishes. It calls setCurrentItem
 * only when the pager is not already on that page.
 */
package com.valsara.cardwallet.activity.widget;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class PageIndexObserver implements Function1<Integer, Unit> {
    final ItemDraggableViewPager pager;

    PageIndexObserver(ItemDraggableViewPager pager) {
        this.pager = pager;
    }

    public final void onPageIndex(int pageIndex) {
        if (pager.getCurrentItem() != pageIndex) {
            pager.setCurrentItem(pageIndex);
        }
    }

    @Override
    public Unit invoke(Integer it) {
        onPageIndex(it.intValue());
        return Unit.INSTANCE;
    }
}
