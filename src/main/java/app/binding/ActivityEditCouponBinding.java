/*
 * Inflates the edit-coupon layout, or wraps a view of it, and exposes its toolbar, its fabValid
 * button and a ContentCouponBinding for the content child. The inflate overloads both hand the
 * root to bind. bind looks up each required view in a fixed order and either builds the binding
 * with all of them or throws on the first one it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valsara.cardwallet.R;

import views.ViewFinder;

public final class ActivityEditCouponBinding {
  private final CoordinatorLayout rootView;

  public final ContentCouponBinding content;

  public final FloatingActionButton fabValid;

  public final Toolbar toolbar;

  private ActivityEditCouponBinding(CoordinatorLayout rootView, ContentCouponBinding content,
      FloatingActionButton fabValid, Toolbar toolbar) {
    this.rootView = rootView;
    this.content = content;
    this.fabValid = fabValid;
    this.toolbar = toolbar;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static ActivityEditCouponBinding inflate(LayoutInflater inflater) {
    // Without a parent the root keeps only its own layout attributes and is not added to any view
    // group.
    return inflate(inflater, null, false);
  }

  public static ActivityEditCouponBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the root gets matching layout params; false keeps the return
    // value as the layout root for bind, and addView attaches it afterwards if asked.
    View root = inflater.inflate(R.layout.activity_edit_coupon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityEditCouponBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Each step sets id before the lookup, so a break leaves the failing id in place. If content
      // is found but fabValid is not, id still holds R.id.fabValid and the message below names
      // fabValid.
      id = R.id.content;
      View content = ViewFinder.findChild(rootView, id);
      if (content == null) {
        break missingId;
      }
      ContentCouponBinding contentBinding = ContentCouponBinding.bind(content);

      id = R.id.fabValid;
      FloatingActionButton fabValid = (FloatingActionButton) ViewFinder.findChild(rootView, id);
      if (fabValid == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewFinder.findChild(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityEditCouponBinding((CoordinatorLayout) rootView, contentBinding, fabValid,
          toolbar);
    }
    // getResourceName turns the numeric id into its resource name so the exception text is
    // readable; the thrown type is NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
