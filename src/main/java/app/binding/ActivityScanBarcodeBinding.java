/*
 * Inflates the barcode-scanning layout, or wraps a view of it, and gives typed access to its
 * camera frame, card id text field, overlay drawView, flash-light and validate icons and the
 * SurfaceView preview. Both inflate overloads end in bind. bind looks up six views in the order
 * camFrame, cardId, drawView, flashLight, preview, validateId and stops at the first absent one.
 * The binding it returns therefore holds every view, and the only shared state is these final
 * references into one view tree.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valsara.cardwallet.R;
import com.valsara.cardwallet.activity.widget.BarCodeSurfaceView;

import views.ViewFinder;

public final class ActivityScanBarcodeBinding {
  private final RelativeLayout rootView;

  public final FrameLayout camFrame;

  public final EditText cardId;

  public final BarCodeSurfaceView drawView;

  public final ImageView flashLight;

  public final SurfaceView preview;

  public final ImageView validateId;

  private ActivityScanBarcodeBinding(RelativeLayout rootView, FrameLayout camFrame,
      EditText cardId, BarCodeSurfaceView drawView, ImageView flashLight, SurfaceView preview,
      ImageView validateId) {
    this.rootView = rootView;
    this.camFrame = camFrame;
    this.cardId = cardId;
    this.drawView = drawView;
    this.flashLight = flashLight;
    this.preview = preview;
    this.validateId = validateId;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ActivityScanBarcodeBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent; the root is detached and has no parent layout params.
    return inflate(inflater, null, false);
  }

  public static ActivityScanBarcodeBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot false makes inflate return the RelativeLayout root that bind casts; attaching
    // is left to addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_scan_barcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityScanBarcodeBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Because the checks stop at the first miss, only one id is ever reported. If flashLight and
    // preview are both absent, id holds R.id.flashLight when the block is left, and preview is
    // never looked up.
    missingId: {
      id = R.id.camFrame;
      FrameLayout camFrame = (FrameLayout) ViewFinder.findChild(rootView, id);
      if (camFrame == null) {
        break missingId;
      }

      id = R.id.cardId;
      EditText cardId = (EditText) ViewFinder.findChild(rootView, id);
      if (cardId == null) {
        break missingId;
      }

      id = R.id.drawView;
      // Each cast assumes the layout declares that type under the id. A view of another type found
      // under the id throws ClassCastException instead of the missing-view NullPointerException.
      BarCodeSurfaceView drawView = (BarCodeSurfaceView) ViewFinder.findChild(rootView, id);
      if (drawView == null) {
        break missingId;
      }

      id = R.id.flashLight;
      ImageView flashLight = (ImageView) ViewFinder.findChild(rootView, id);
      if (flashLight == null) {
        break missingId;
      }

      id = R.id.preview;
      // The preview here is a plain SurfaceView; the CameraX variant of this binding uses
      // PreviewView under the same id.
      SurfaceView preview = (SurfaceView) ViewFinder.findChild(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.validateId;
      ImageView validateId = (ImageView) ViewFinder.findChild(rootView, id);
      if (validateId == null) {
        break missingId;
      }

      // The root must be a RelativeLayout for this cast, and it is also the object getRoot
      // returns.
      return new ActivityScanBarcodeBinding((RelativeLayout) rootView, camFrame, cardId, drawView,
          flashLight, preview, validateId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
