/*
 * Finds the header image under the drawer header's root and keeps a typed reference to it; bind is
 * the only builder.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valsara.cardwallet.R;

import views.ViewFinder;

/**
 * View references for nav_header_main, the drawer header; bound from the NavigationView's header.
 */
public final class NavHeaderMainBinding {
  /** The coffee logo of the header. */
  public final ImageView appBar;

  private NavHeaderMainBinding(LinearLayout rootView, ImageView appBar) {
    this.appBar = appBar;
  }

  /**
   * appBar is required; if it is missing this throws, naming its resource. The root must be a
   * LinearLayout.
   */
  public static NavHeaderMainBinding bind(View rootView) {
    int id = R.id.appBar;
    ImageView appBar = (ImageView) ViewFinder.findChild(rootView, id);
    if (appBar == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root is cast after the image is found, so a missing appBar is reported by id before a
    // wrong root type throws ClassCastException.
    return new NavHeaderMainBinding((LinearLayout) rootView, appBar);
  }
}
