/*
 * Finds the six views of a card summary under a given root and keeps typed references to them.
 * Only bind builds one: it looks the ids up through ViewFinder.findChild in a fixed order and
 * either returns a complete binding or throws, so a binding never holds a null view.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsara.cardwallet.R;

import views.ViewFinder;

/**
 * View references for the card summary shown above a card's coupons.
 */
public final class CardBinding {
  /**
   * The view bind was given, handed back by getRoot; unlike the children it is never cast, so any
   * View type works.
   */
  private final View rootView;

  public final TextView cardCategory;

  public final TextView cardDate;

  public final ImageView cardLogo;

  public final TextView cardNumber;

  public final TextView cardTitle;

  public final View expiryAlert;

  private CardBinding(View rootView, TextView cardCategory, TextView cardDate, ImageView cardLogo,
      TextView cardNumber, TextView cardTitle, View expiryAlert) {
    this.rootView = rootView;
    this.cardCategory = cardCategory;
    this.cardDate = cardDate;
    this.cardLogo = cardLogo;
    this.cardNumber = cardNumber;
    this.cardTitle = cardTitle;
    this.expiryAlert = expiryAlert;
  }

  public View getRoot() {
    return rootView;
  }

  /**
   * All six views are required and checked in order; the first missing one throws, naming its
   * resource.
   */
  public static CardBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup sets id before searching, so after a break id names the view that failed; with
    // cardLogo missing, id is R.id.cardLogo and cardNumber, cardTitle and expiryAlert are never
    // searched.
    missingId: {
      id = R.id.cardCategory;
      // A view with this id but another type fails the cast with ClassCastException, not with the
      // missing-view message.
      TextView cardCategory = (TextView) ViewFinder.findChild(rootView, id);
      if (cardCategory == null) {
        break missingId;
      }

      id = R.id.cardDate;
      TextView cardDate = (TextView) ViewFinder.findChild(rootView, id);
      if (cardDate == null) {
        break missingId;
      }

      id = R.id.cardLogo;
      ImageView cardLogo = (ImageView) ViewFinder.findChild(rootView, id);
      if (cardLogo == null) {
        break missingId;
      }

      id = R.id.cardNumber;
      TextView cardNumber = (TextView) ViewFinder.findChild(rootView, id);
      if (cardNumber == null) {
        break missingId;
      }

      id = R.id.cardTitle;
      TextView cardTitle = (TextView) ViewFinder.findChild(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.expiryAlert;
      View expiryAlert = ViewFinder.findChild(rootView, id);
      if (expiryAlert == null) {
        break missingId;
      }

      return new CardBinding(rootView, cardCategory, cardDate, cardLogo, cardNumber, cardTitle,
          expiryAlert);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
