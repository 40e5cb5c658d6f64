/*
 * Finds the nine views of the coupon form under a given root, two EditTexts, an ImageView, a
 * CheckBox and five TextViews, and keeps typed references to them. bind is the only builder; it
 * either returns all nine or throws, and the root itself is not kept, so this class offers no
 * getRoot.
 */
package app.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsara.cardwallet.R;

import views.ViewFinder;

/**
 * View references for the coupon content layout, bound from the content of
 * ActivityEditCouponBinding.
 */
public final class ContentCouponBinding {
  public final EditText amountValue;

  public final ImageView cardBarCode;

  public final TextView cardName;

  public final TextView cardNumber;

  public final TextView couponCardType;

  public final EditText couponNote;

  public final TextView couponNumber;

  public final TextView expiryDate;

  public final CheckBox spentCheckBox;

  private ContentCouponBinding(EditText amountValue, ImageView cardBarCode, TextView cardName,
      TextView cardNumber, TextView couponCardType, EditText couponNote, TextView couponNumber,
      TextView expiryDate, CheckBox spentCheckBox) {
    this.amountValue = amountValue;
    this.cardBarCode = cardBarCode;
    this.cardName = cardName;
    this.cardNumber = cardNumber;
    this.couponCardType = couponCardType;
    this.couponNote = couponNote;
    this.couponNumber = couponNumber;
    this.expiryDate = expiryDate;
    this.spentCheckBox = spentCheckBox;
  }

  /**
   * All nine views are required and checked in order; the first missing one throws, naming its
   * resource.
   */
  public static ContentCouponBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run from amountValue to spentCheckBox, each setting id first, so a break leaves id
    // on the failing view; with couponNote missing, couponNumber, expiryDate and spentCheckBox are
    // never searched.
    missingId: {
      id = R.id.amountValue;
      // The casts rely on the layout's view types; a plain TextView under amountValue or
      // couponNote would throw ClassCastException rather than the missing-view message.
      EditText amountValue = (EditText) ViewFinder.findChild(rootView, id);
      if (amountValue == null) {
        break missingId;
      }

      id = R.id.cardBarCode;
      ImageView cardBarCode = (ImageView) ViewFinder.findChild(rootView, id);
      if (cardBarCode == null) {
        break missingId;
      }

      id = R.id.cardName;
      TextView cardName = (TextView) ViewFinder.findChild(rootView, id);
      if (cardName == null) {
        break missingId;
      }

      id = R.id.cardNumber;
      TextView cardNumber = (TextView) ViewFinder.findChild(rootView, id);
      if (cardNumber == null) {
        break missingId;
      }

      id = R.id.couponCardType;
      TextView couponCardType = (TextView) ViewFinder.findChild(rootView, id);
      if (couponCardType == null) {
        break missingId;
      }

      id = R.id.couponNote;
      EditText couponNote = (EditText) ViewFinder.findChild(rootView, id);
      if (couponNote == null) {
        break missingId;
      }

      id = R.id.couponNumber;
      TextView couponNumber = (TextView) ViewFinder.findChild(rootView, id);
      if (couponNumber == null) {
        break missingId;
      }

      id = R.id.expiryDate;
      TextView expiryDate = (TextView) ViewFinder.findChild(rootView, id);
      if (expiryDate == null) {
        break missingId;
      }

      id = R.id.spentCheckBox;
      CheckBox spentCheckBox = (CheckBox) ViewFinder.findChild(rootView, id);
      if (spentCheckBox == null) {
        break missingId;
      }

      // Reached only when no lookup broke out, so every field of the new binding is non-null.
      return new ContentCouponBinding(amountValue, cardBarCode, cardName, cardNumber,
          couponCardType, couponNote, couponNumber, expiryDate, spentCheckBox);
    }
    // Only reached through a break; id then still holds the id of the missing view, which
    // getResourceName turns into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
