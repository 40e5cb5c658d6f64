/*
 * Finds the pager under a given root and keeps a typed reference to it; bind is the only builder
 * and the root is not kept.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import com.valsara.cardwallet.R;
import com.valsara.cardwallet.activity.widget.ItemDraggableViewPager;

import views.ViewFinder;

/**
 * View references for list_content, the pages of cards with their page dots; it has no inflate
 * methods and is bound from the included view.
 */
public final class ListContentBinding {
  public final ItemDraggableViewPager pager;

  private ListContentBinding(LinearLayout rootView, ItemDraggableViewPager pager) {
    this.pager = pager;
  }

  /**
   * pager is required; if it is missing this throws, naming its resource. The root must be a
   * LinearLayout.
   */
  public static ListContentBinding bind(View rootView) {
    int id = R.id.pager;
    ItemDraggableViewPager pager = (ItemDraggableViewPager) ViewFinder.findChild(rootView, id);
    if (pager == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast comes after the pager check, so a missing pager is reported by id even when the
    // root is of the wrong type.
    return new ListContentBinding((LinearLayout) rootView, pager);
  }
}
