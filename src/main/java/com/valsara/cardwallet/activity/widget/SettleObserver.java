/*
 * A callback on the store's loading state. Once loading reports true, it subscribes the pager's
 * page-index observer to the store's live index, so the pager follows index changes only after
 * loading settles.
 */
package com.valsara.cardwallet.activity.widget;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class SettleObserver implements Function1<Boolean, Unit> {
    final ItemDraggableViewPager pager;

    SettleObserver(ItemDraggableViewPager pager) {
        this.pager = pager;
    }

    public final void onSettled(boolean settled) {
        if (settled) {
            ItemDraggableViewPager.getStore(pager).getPageIndexLive().observeForever(ItemDraggableViewPager.getPageIndexObserver(pager));
        }
    }

    @Override
    public Unit invoke(Boolean it) {
        onSettled(it);
        return Unit.INSTANCE;
    }
}
