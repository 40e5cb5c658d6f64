/*
 * Inflates the coupon-list layout, or wraps a view of it, and exposes a ContentBinding for its
 * content child, the fabNew button and the toolbar. The inflate overloads funnel into bind, which
 * checks the three required views in the order content, fabNew, toolbar. bind returns a full
 * binding or throws NullPointerException that names the first missing id.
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

public final class ActivityListCouponsBinding {
  private final CoordinatorLayout rootView;

  public final ContentBinding content;

  public final FloatingActionButton fabNew;

  public final Toolbar toolbar;

  private ActivityListCouponsBinding(CoordinatorLayout rootView, ContentBinding content,
      FloatingActionButton fabNew, Toolbar toolbar) {
    this.rootView = rootView;
    this.content = content;
    this.fabNew = fabNew;
    this.toolbar = toolbar;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static ActivityListCouponsBinding inflate(LayoutInflater inflater) {
    // No parent and no attaching, so the root is returned detached and without parent layout
    // params.
    return inflate(inflater, null, false);
  }

  public static ActivityListCouponsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with false returns the layout root, not the parent, which bind requires; attaching
    // is done by addView, so a null parent must come with attachToParent false.
    View root = inflater.inflate(R.layout.activity_list_coupons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityListCouponsBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.content;
      View content = ViewFinder.findChild(rootView, id);
      if (content == null) {
        break missingId;
      }
      // The nested binding is created before the later lookups run. A failure inside it therefore
      // stops this bind before fabNew is even checked.
      ContentBinding contentBinding = ContentBinding.bind(content);

      id = R.id.fabNew;
      FloatingActionButton fabNew = (FloatingActionButton) ViewFinder.findChild(rootView, id);
      if (fabNew == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewFinder.findChild(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast needs a CoordinatorLayout root; a different root type throws ClassCastException
      // rather than the missing-view error.
      return new ActivityListCouponsBinding((CoordinatorLayout) rootView, contentBinding, fabNew,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
