/*
 * Binds the coupon list and the card summary above it from the root it is given, handing the
 * summary's own views to CardBinding; no root reference is kept.
 */
package app.binding;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valsara.cardwallet.R;

import views.ViewFinder;

/**
 * View references for the coupon list content, bound from the content of
 * ActivityListCouponsBinding.
 */
public final class ContentBinding {
  public final RecyclerView couponList;

  public final CardBinding ownerCardLayout;

  private ContentBinding(RecyclerView couponList, CardBinding ownerCardLayout) {
    this.couponList = couponList;
    this.ownerCardLayout = ownerCardLayout;
  }

  /**
   * Both views are required; the first missing one throws, naming its resource.
   */
  public static ContentBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.couponList;
      RecyclerView couponList = (RecyclerView) ViewFinder.findChild(rootView, id);
      if (couponList == null) {
        break missingId;
      }

      id = R.id.ownerCardLayout;
      View ownerCardLayout = ViewFinder.findChild(rootView, id);
      if (ownerCardLayout == null) {
        break missingId;
      }
      // A view missing inside the summary makes CardBinding.bind throw with that inner id, such as
      // cardDate, rather than ownerCardLayout; here only the summary's root is checked.
      CardBinding ownerCardLayoutBinding = CardBinding.bind(ownerCardLayout);

      return new ContentBinding(couponList, ownerCardLayoutBinding);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
