/*
 * Finds the logo view under a given root and keeps a typed reference to it; bind is the only
 * builder.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;

import com.valsara.cardwallet.R;
import com.valsara.cardwallet.activity.widget.TouchableImageView;

import views.ViewFinder;

/**
 * View references for content_logo, bound from an already inflated view such as the content of
 * ActivityEditLogoBinding.
 */
public final class ContentLogoBinding {
  public final TouchableImageView logoImage;

  private ContentLogoBinding(FrameLayout rootView, TouchableImageView logoImage) {
    this.logoImage = logoImage;
  }

  /**
   * The logo view is required; if it is missing this throws, naming its resource. rootView must be
   * a FrameLayout or the final cast throws.
   */
  public static ContentLogoBinding bind(View rootView) {
    int id = R.id.logoImage;
    TouchableImageView logoImage = (TouchableImageView) ViewFinder.findChild(rootView, id);
    if (logoImage == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root is cast only after the logo is found, so a missing logo reports its id first, and a
    // root of another type with the logo present throws ClassCastException.
    return new ContentLogoBinding((FrameLayout) rootView, logoImage);
  }
}
