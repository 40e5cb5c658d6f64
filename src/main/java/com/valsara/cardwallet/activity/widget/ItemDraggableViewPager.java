/*
 * A ViewPager of card pages, filled from the shared card store, that accepts dropped cards. Its
 * adapter waits for the store's loading flag to turn true, then takes the page count and listens
 * for page changes. Once loading settles, the pager follows the store's page index through
 * SettleObserver and PageIndexObserver. Observers are added in onAttachedToWindow and removed in
 * onDetachedFromWindow, which also writes the current page back to the store. During a drag the
 * pager tints itself, turns pages near its edges, and moves a dropped card onto the page shown.
 */
package com.valsara.cardwallet.activity.widget;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import kotlin.Unit;

import app.bdd.CardModel;
import app.bdd.PageChange;

import app.cardwallet.pager.CardViewPagerFragment;
import app.observer.CallbackObserver;

import page.CardPageTransformer;

/**
 * View for pages of cards. This is specifically derives from the normal
 * {@link ViewPager} too add methods to allow drag and drop movement of cards.
 */
public final class ItemDraggableViewPager extends ViewPager {
    /**
     * Companion object
     */
    public static final class Companion {
        private Companion() {
        }

        public static CardPageTransformer createDragShadow(View view) {
            return new CardPageTransformer(view, 0.66f, 0.6f);
        }
    }

    /**
     * Supplies one CardViewPagerFragment per page and keeps its count in step with the store
     * through two observers managed by register() and unregister().
     */
    private static final class ItemPagerAdapter extends FragmentStatePagerAdapter {
        public ItemPagerAdapter(FragmentActivity activity) {
            // With this behavior only the current page's fragment is resumed.
            super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            store = CardModel.Companion.get(activity);

            // Types 1 and 2 reload the count and rebuild the pages, since type 1 has no break and
            // falls through. Type 3 is ignored and any other type throws.
            pageChangeObserver = new CallbackObserver<PageChange>(it -> {
                switch (it.getType()) {
                    case 1: {
                    }
                    case 2: {
                        pageCount = store.getPageCount();
                        notifyDataSetChanged();
                        break;
                    }
                    case 3: {
                        break;
                    }
                    default: {
                        throw new IllegalArgumentException("Invalid page state");
                    }
                }
                return Unit.INSTANCE;
            });

            // The count is read before page changes are observed, so the first rebuild uses the
            // settled store; a false loading value changes nothing.
            loadingObserver = new CallbackObserver<Boolean>(settled -> {
                if (settled) {
                    pageCount = store.getPageCount();
                    notifyDataSetChanged();
                    store.getPageChanges().observeForever(getPageChangeObserver());
                }
                return Unit.INSTANCE;
            });
        }

        /**
         * Stays 0, showing no pages, until loading first reports true.
         */
        private int pageCount;

        private final CardModel store;

        private final CallbackObserver<PageChange> pageChangeObserver;

        public final CallbackObserver<PageChange> getPageChangeObserver() {
            return pageChangeObserver;
        }

        private final CallbackObserver<Boolean> loadingObserver;

        /**
         * Only the loading observer is added here, and the page-change observer follows once
         * loading settles.
         */
        public final void register() {
            store.getLoading().observeForever(loadingObserver);
        }

        public final void unregister() {
            store.getLoading().removeObserver(loadingObserver);
            store.getPageChanges().removeObserver(pageChangeObserver);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public int getItemPosition(Object obj) {
            // POSITION_NONE makes notifyDataSetChanged recreate every page instead of keeping
            // the existing fragments.
            return POSITION_NONE;
        }

        @Override
        public CardViewPagerFragment getItem(int position) {
            return CardViewPagerFragment.Companion.newInstance(position);
        }
    }

    public ItemDraggableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        store = CardModel.Companion.get(getContext());

        // Both helpers reach this pager's store and page-index observer through the static
        // accessors below.
        pageIndexObserver = new CallbackObserver<>(new PageIndexObserver(this));

        loadingObserver = new CallbackObserver<>(new SettleObserver(this));

        // Walks the ContextWrapper chain to the hosting FragmentActivity. If none is found,
        // activity stays null and building the adapter throws, so this view must be inflated
        // inside a FragmentActivity.
        Context ctx = getContext();
        FragmentActivity activity = null;
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof FragmentActivity) {
                activity = (FragmentActivity) ctx;
                break;
            }

            ctx = ((ContextWrapper) ctx).getBaseContext();
        }

        pagerAdapter = new ItemPagerAdapter(activity);
        setAdapter(pagerAdapter);
        setCurrentItem(store.getPageIndex());
    }

    public static final Companion Companion = new Companion();

    /**
     * Model that stores the cards
     */
    private final CardModel store;

    /**
     * Moves the pager when the store's page index changes. SettleObserver adds it once loading
     * settles, and onDetachedFromWindow removes it.
     */
    private final CallbackObserver<Integer> pageIndexObserver;
    /**
     * This is the adapter used to supply the fragment
     */
    private final ItemPagerAdapter pagerAdapter;
    /**
     * This is the time when the pager was scroll to a new item.
     * We prevent multiple scrolls per second to keep the scrolling under
     * control.
     */
    private long lastScrollTime;

    /**
     * Observer of the loading state of the store.
     */
    private final CallbackObserver<Boolean> loadingObserver;

    public static final CardModel getStore(ItemDraggableViewPager pager) {
        return pager.store;
    }

    public static final CallbackObserver getPageIndexObserver(ItemDraggableViewPager pager) {
        return pager.pageIndexObserver;
    }

    /**
     * Refresh the pager
     */
    public final void refresh() {
        // Because the adapter returns POSITION_NONE, this rebuilds every page fragment.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        pagerAdapter.register();
        // The page-index observer is not added here; SettleObserver adds it when this loading
        // observer sees true.
        store.getLoading().observeForever(loadingObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The index is saved before the observers go, so the store keeps the page that was shown.
        store.setPageIndex(getCurrentItem());
        store.getLoading().removeObserver(loadingObserver);
        store.getPageIndexLive().removeObserver(pageIndexObserver);
        pagerAdapter.unregister();
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED: {
                // Returning false tells Android this view wants no more events for this drag, so
                // only clips described as intents are tinted and handled.
                if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT)) {
                    setBackgroundColor(0x40f0a0a0);
                    invalidate();
                    return true;
                }
                return false;
            }
            // Leaving the pager brings back the red tint of drag start, while entering it shows a
            // blue one.
            case DragEvent.ACTION_DRAG_EXITED: {
                setBackgroundColor(0x40f0a0a0);
                invalidate();
                return true;
            }
            case DragEvent.ACTION_DRAG_ENDED: {
                setBackgroundColor(Color.TRANSPARENT);
                // Pages are rebuilt only when the drop was reported as handled.
                if (event.getResult()) {
                    pagerAdapter.notifyDataSetChanged();
                }
                invalidate();
                return true;
            }
            case DragEvent.ACTION_DRAG_ENTERED: {
                setBackgroundColor(0x4020a0f0);
                invalidate();
                return true;
            }
            case DragEvent.ACTION_DROP: {
                ClipData clip = event.getClipData();
                Intent intent = clip.getItemAt(0).getIntent();
                // A missing extra reads as -1, so a drop without a card id is consumed but changes
                // nothing.
                int cardId = intent.getIntExtra("CardID", -1);
                if (cardId < 0) {
                    return true; // We handled it!
                }

                int pageIndex = getCurrentItem();
                // The card goes to the page shown, and the store's page index is then set to that
                // same page.
                store.moveCard(cardId, getCurrentItem());
                store.setPageIndex(pageIndex);
                return true; // We handled it!
            }
            case DragEvent.ACTION_DRAG_LOCATION: {
                // At most one edge check runs per second: the left fifth goes back a page and the
                // right fifth goes forward. In a 1000-wide view, x below 200 or above 800 turns
                // the page unless it is already the first or last. The timestamp is reset even
                // when no page turns.
                if (System.currentTimeMillis() - 1000 > lastScrollTime) {
                    float width = getWidth();
                    float lastX = event.getX();
                    int pos = getCurrentItem();
                    if (lastX < width / 5) {
                        if (pos > 0) {
                            setCurrentItem(pos - 1, true);
                        }
                    } else if (lastX > width * 4 / 5) {
                        PagerAdapter adapter = getAdapter();
                        if (adapter != null && pos < adapter.getCount() - 1) {
                            setCurrentItem(pos + 1, true);
                        }
                    }
                    lastScrollTime = System.currentTimeMillis();
                }
                return true;
            }
            default: {
                Log.e("ItemDraggableViewPager", "Unknown action type received by OnDrag method.");
                // Unlisted actions are logged and refused.
                return false; //failure
            }
        }
    }
}
