/*
 * Inflates the CameraX logo-scanning layout, or binds an existing view of it, and exposes the
 * flash-light, gallery and take-picture icons and a PreviewView preview. The inflate overloads
 * hand the root to bind. bind checks six ids: camFrame, drawView, flashLight, preview,
 * searchGallery, takePict. camFrame and drawView must both be present, but neither is kept as a
 * field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.camera.view.PreviewView;

import com.valsara.cardwallet.R;
import com.valsara.cardwallet.activity.widget.LogoSurfaceView;

import views.ViewFinder;

public final class ActivityScanLogoXBinding {
  private final RelativeLayout rootView;

  public final ImageView flashLight;

  public final PreviewView preview;

  public final ImageView searchGallery;

  public final ImageView takePict;

  /**
   * camFrame and drawView arrive as parameters but only flashLight, preview, searchGallery and
   * takePict are stored, along with the root.
   */
  private ActivityScanLogoXBinding(RelativeLayout rootView, FrameLayout camFrame,
      LogoSurfaceView drawView, ImageView flashLight, PreviewView preview, ImageView searchGallery,
      ImageView takePict) {
    this.rootView = rootView;
    this.flashLight = flashLight;
    this.preview = preview;
    this.searchGallery = searchGallery;
    this.takePict = takePict;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ActivityScanLogoXBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent, so the root stays detached.
    return inflate(inflater, null, false);
  }

  public static ActivityScanLogoXBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout root that bind casts; attaching is done
    // by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_scan_logo_x, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityScanLogoXBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.camFrame;
      FrameLayout camFrame = (FrameLayout) ViewFinder.findChild(rootView, id);
      if (camFrame == null) {
        break missingId;
      }

      id = R.id.drawView;
      // This cast still requires drawView to be a LogoSurfaceView, and a null result still aborts
      // bind, although the binding drops the reference.
      LogoSurfaceView drawView = (LogoSurfaceView) ViewFinder.findChild(rootView, id);
      if (drawView == null) {
        break missingId;
      }

      id = R.id.flashLight;
      ImageView flashLight = (ImageView) ViewFinder.findChild(rootView, id);
      if (flashLight == null) {
        break missingId;
      }

      id = R.id.preview;
      // The preview under this id must be a CameraX PreviewView; a different view type throws
      // ClassCastException.
      PreviewView preview = (PreviewView) ViewFinder.findChild(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.searchGallery;
      ImageView searchGallery = (ImageView) ViewFinder.findChild(rootView, id);
      if (searchGallery == null) {
        break missingId;
      }

      id = R.id.takePict;
      ImageView takePict = (ImageView) ViewFinder.findChild(rootView, id);
      if (takePict == null) {
        break missingId;
      }

      // The cast makes a RelativeLayout root a precondition.
      return new ActivityScanLogoXBinding((RelativeLayout) rootView, camFrame, drawView, flashLight,
          preview, searchGallery, takePict);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
