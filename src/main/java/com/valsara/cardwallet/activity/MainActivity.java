/*
 * Main screen built around a pager with a search field and an add button, which also imports URIs
 * delivered in its intent. Page changes and search edits are written to the model from getModel,
 * and the add button opens the search activity at the current page index. The page listener is
 * attached in onResume and removed in onPause, so it only receives events while the activity is in
 * the foreground. onResume passes each new data URI to getViewModel().importBddU.
 */
package com.valsara.cardwallet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import navigation.ActivityRouter;

import app.binding.ListContentBinding;

import kotlin.Unit;

import util.TextWatcherBinder;

public final class MainActivity extends MainMenuActivity implements ViewPager.OnPageChangeListener {

    public static final Companion companion = new Companion(null);

    private ListContentBinding contentBinding;

    /**
     * Static, so duplicates are caught across instances within the process: a URI string equal to
     * the last one imported is ignored.
     */
    private static String lastUri;

    private static final void scanNewCard(MainActivity activity, View it) {
        var intent = new Intent(activity, ActivityRouter.searchActivity());
        // Relies on onCreate having set contentBinding before any click.
        intent.putExtra("ViewIndex", activity.contentBinding.pager.getCurrentItem());
        activity.startActivity(intent);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //ignore
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //ignore
    }

    @Override
    public void onPageSelected(int position) {
        getModel().setPageIndex(position);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        contentBinding = getBinding().appBar.mainContent;

        getBinding().appBar.fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                scanNewCard(MainActivity.this, it);
            }
        });

        getBinding().appBar.searchText.setText(getModel().getSearchQuery());
        TextWatcherBinder.bind(getBinding().appBar.searchText, new SearchTextListener());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed here to pair with the add in onResume, so repeated resumes do not register the
        // listener twice.
        contentBinding.pager.removeOnPageChangeListener(this);
    }

    @Override
    protected void onResume() {

        super.onResume();
        contentBinding.pager.addOnPageChangeListener(this);
        Intent thisIntent = getIntent();

        if(thisIntent != null) {
            Uri thisUri = thisIntent.getData();

            if (thisUri != null) {

                var rawUri = thisUri.toString();

                // Example: resuming again with the same URI string skips the import.
                if (!Intrinsics.areEqual(rawUri, lastUri)) {
                        lastUri = rawUri;

                        //Clear the URI from the intent.
                        thisIntent.setData(null);

                        getViewModel().importBddU(this, thisUri);
                    }
            }

        }
    }

    @Override
    public void refreshContent() {
        contentBinding.pager.refresh();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    private class SearchTextListener extends Lambda implements Function1 {
        SearchTextListener() {
            super(1);
        }

        public void onSearchTextChanged(String text) {
            getModel().setSearchQuery(text);
        }

        @Override
        public Object invoke(Object value) {
            // The cast throws ClassCastException if the binder ever passes a non-String value, and
            // Unit is returned to satisfy Function1.
            onSearchTextChanged((String) value);
            return Unit.INSTANCE;
        }
    }

}
