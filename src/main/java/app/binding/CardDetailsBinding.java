/*
 * Binds the card-details content view and holds typed references to its barcode and logo images,
 * name, number, owner and barcode-type fields, delete-logo icon and expiry text. It has no inflate
 * or getRoot; a parent binding calls bind with the view found under its content id. bind checks
 * eight ids in a fixed order and throws NullPointerException naming the first one that is missing.
 */
package app.binding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsara.cardwallet.R;

import views.ViewFinder;

public final class CardDetailsBinding {
  public final ImageView cardBarCode;

  public final ImageView cardLogo;

  public final EditText cardName;

  public final TextView cardNumber;

  public final AutoCompleteTextView cardOwner;

  public final TextView codeBarType;

  public final ImageView deleteLogo;

  public final TextView expire;

  /**
   * rootView is taken so bind can check its type through the cast, but no field keeps it; a caller
   * reaches the root through the parent binding's view.
   */
  private CardDetailsBinding(LinearLayout rootView, ImageView cardBarCode, ImageView cardLogo,
      EditText cardName, TextView cardNumber, AutoCompleteTextView cardOwner,
      TextView codeBarType, ImageView deleteLogo, TextView expire) {
    this.cardBarCode = cardBarCode;
    this.cardLogo = cardLogo;
    this.cardName = cardName;
    this.cardNumber = cardNumber;
    this.cardOwner = cardOwner;
    this.codeBarType = codeBarType;
    this.deleteLogo = deleteLogo;
    this.expire = expire;
  }

  public static CardDetailsBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in declaration order, so the first absent view decides the message. If cardOwner
    // and expire are both missing, id holds R.id.cardOwner when the block is left, and the later
    // ids are never checked.
    missingId: {
      id = R.id.cardBarCode;
      ImageView cardBarCode = (ImageView) ViewFinder.findChild(rootView, id);
      if (cardBarCode == null) {
        break missingId;
      }

      id = R.id.cardLogo;
      ImageView cardLogo = (ImageView) ViewFinder.findChild(rootView, id);
      if (cardLogo == null) {
        break missingId;
      }

      id = R.id.cardName;
      EditText cardName = (EditText) ViewFinder.findChild(rootView, id);
      if (cardName == null) {
        break missingId;
      }

      id = R.id.cardNumber;
      TextView cardNumber = (TextView) ViewFinder.findChild(rootView, id);
      if (cardNumber == null) {
        break missingId;
      }

      id = R.id.cardOwner;
      // cardOwner must be an AutoCompleteTextView; a plain TextView or EditText under this id
      // throws ClassCastException, not the missing-view error.
      AutoCompleteTextView cardOwner = (AutoCompleteTextView) ViewFinder.findChild(rootView, id);
      if (cardOwner == null) {
        break missingId;
      }

      id = R.id.codeBarType;
      TextView codeBarType = (TextView) ViewFinder.findChild(rootView, id);
      if (codeBarType == null) {
        break missingId;
      }

      id = R.id.deleteLogo;
      ImageView deleteLogo = (ImageView) ViewFinder.findChild(rootView, id);
      if (deleteLogo == null) {
        break missingId;
      }

      id = R.id.expire;
      TextView expire = (TextView) ViewFinder.findChild(rootView, id);
      if (expire == null) {
        break missingId;
      }

      // The content root has to be a LinearLayout for this cast; any other root type fails here
      // after all eight views were found.
      return new CardDetailsBinding((LinearLayout) rootView, cardBarCode, cardLogo, cardName,
          cardNumber, cardOwner, codeBarType, deleteLogo, expire);
    }
    // The resource name is resolved from the root's resources, so the message names the missing
    // view within this content layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
