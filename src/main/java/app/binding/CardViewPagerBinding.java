/*
 * Builds the card_view_pager layout, or takes one already built, and keeps typed references to its
 * container, its card list and two more views. inflate always ends in bind, which checks the
 * children in a fixed order through ViewFinder.findChild and throws on the first one missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.valsara.cardwallet.R;

import views.ViewFinder;

/**
 * View references for card_view_pager, one page of cards.
 */
public final class CardViewPagerBinding {
  private final FrameLayout rootView;

  public final FrameLayout cardContainer;

  public final RecyclerView cardList;

  public final View emptyView;

  public final View endView;

  private CardViewPagerBinding(FrameLayout rootView, FrameLayout cardContainer,
      RecyclerView cardList, View emptyView, View endView) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    this.cardList = cardList;
    this.emptyView = emptyView;
    this.endView = endView;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with parent only for layout params, then attaches by hand; attachToParent true with a
   * null parent throws on addView.
   */
  public static CardViewPagerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.card_view_pager, parent, false);
    if (attachToParent) {
      // The root joins parent before bind runs, so if a required view is missing the exception
      // comes after the root is already attached to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * All four views are required and checked in order; the first missing one throws, naming its
   * resource. The root must be a FrameLayout.
   */
  public static CardViewPagerBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is set before each lookup, so after a break it holds the failing view's id; a missing
    // emptyView leaves endView unsearched.
    missingId: {
      id = R.id.cardContainer;
      FrameLayout cardContainer = (FrameLayout) ViewFinder.findChild(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.cardList;
      RecyclerView cardList = (RecyclerView) ViewFinder.findChild(rootView, id);
      if (cardList == null) {
        break missingId;
      }

      id = R.id.emptyView;
      View emptyView = ViewFinder.findChild(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.endView;
      View endView = ViewFinder.findChild(rootView, id);
      if (endView == null) {
        break missingId;
      }

      // The root is cast only after all four children are found, so a root of the wrong type with
      // every child present throws ClassCastException here.
      return new CardViewPagerBinding((FrameLayout) rootView, cardContainer, cardList, emptyView,
          endView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
