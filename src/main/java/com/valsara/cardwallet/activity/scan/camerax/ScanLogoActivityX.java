/*
 * Gets a logo bitmap either from a camera capture or from a gallery pick. A non-null bitmap is
 * stored in WalletStore and the activity finishes with RESULT_OK; otherwise it sets the store to
 * null and finishes with RESULT_CANCELED. Camera capture runs through the ImageCaptureHelper's use
 * case, guarded by the capturing flag against double taps. A picked image is decoded from its
 * content URI. When the camera is unavailable, a dialog opens the gallery picker once it is
 * dismissed.
 */
package com.valsara.cardwallet.activity.scan.camerax;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.Camera;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.UseCase;
import androidx.camera.view.PreviewView;

import app.camera2.CameraActivity;
import app.capture.ImageCaptureHelper;

import com.valsara.cardwallet.R;

import app.binding.ActivityScanLogoXBinding;

import com.panaustikx.smartalert.SmartAlertDialog;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import app.coupon.WalletStore;

import util.ScanFeedback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An activity that takes a logo picture with the camera or picks one from the gallery.
 */
public final class ScanLogoActivityX extends CameraActivity {
    private final Lazy binding = LazyKt.lazy(() -> {
        return ActivityScanLogoXBinding.inflate(getLayoutInflater());
    });

    /**
     * Set on a capture tap once a camera provider is ready, so later taps do nothing; a failed
     * capture clears it.
     */
    private boolean capturing;

    /**
     * onBitmap plays the scan feedback and finishes with the image. onError runs the base handling
     * and then clears capturing so another tap can retry.
     */
    private final ImageCaptureHelper bitmapCallback = new ImageCaptureHelper(0, 1, null) {
        @Override
        public void onBitmap(final Bitmap bitmap) {
            ScanFeedback.INSTANCE.play();
            deliverBitmap(ScanLogoActivityX.this, bitmap);
        }

        @Override
        public void onError(ImageCaptureException exception) {
            super.onError(exception);
            capturing = false;
        }
    };

    /**
     * Registered as a field initializer, since the Activity Result API needs registration before
     * the activity is started. The callback receives null when the user leaves the picker without
     * choosing.
     */
    private final ActivityResultLauncher<String> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            result -> onImagePicked(ScanLogoActivityX.this, result)
    );

    static void deliverBitmap(ScanLogoActivityX activity, Bitmap bitmap) {
        activity.finishWithBitmap(bitmap);
    }

    private ActivityScanLogoXBinding getBinding() {
        return (ActivityScanLogoXBinding) binding.getValue();
    }

    private void onCaptureClick(View ignored) {
        takePicture();
    }

    private void onGalleryClick(View view) {
        //launch gallery select
        pickImageLauncher.launch("image/*");
    }

    private void onTorchClick(View view) {
        getCameraViewModel().toggleFlash(this);
    }

    /**
     * A null URI does nothing, so the activity stays open. A missing file or an undecodable stream
     * leaves bitmap null, which ends in RESULT_CANCELED.
     */
    private static void onImagePicked(ScanLogoActivityX activity, Uri result) {
        if (result != null) {
            Bitmap bitmap = null;
            try (InputStream stream = activity.getContentResolver().openInputStream(result)) {
                if (stream != null) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
            } catch (FileNotFoundException ex) {
                //ignore
            } catch (IOException ex) {
                //a failed close is not handled here
                throw new RuntimeException(ex);
            }
            activity.finishWithBitmap(bitmap);
        }
    }

    /**
     * The bitmap goes through WalletStore rather than the result Intent, which is why that Intent
     * carries no extras.
     */
    private void finishWithBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            //hand off the bitmap and finish
            WalletStore.Companion.setBitmap(bitmap);
            setResult(RESULT_OK, new Intent());
        } else {
            WalletStore.Companion.setBitmap(null);
            setResult(RESULT_CANCELED);
        }
        finishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getBinding().getRoot());

        getBinding().takePict.setOnClickListener(this::onCaptureClick);
        getBinding().searchGallery.setOnClickListener(this::onGalleryClick);

        getBinding().flashLight.setOnClickListener(this::onTorchClick);
    }

    private void takePicture() {
        //prevent double tap
        if (capturing) {
            return;
        }
        // With no provider yet, it returns before setting capturing, so a later tap can still
        // start a capture.
        if (getCameraViewModel().getProvider() == null) {
            return;
        }
        capturing = true;
        bitmapCallback.takePicture(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // Back always cancels and sets the stored bitmap to null, even during a capture.
        finishWithBitmap(null);
    }

    @Override
    public void onCameraProviderReady(Camera camera) {
        //after camera init
        getBinding().flashLight.setVisibility(
                getCameraViewModel().isFlashAvailable() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public PreviewView getPreviewView() {
        return getBinding().preview;
    }

    @Override
    public void onCameraUnavailable() {
        //let user do the selection from gallery
        //show popup with rationale
        new SmartAlertDialog(this)
                .setMessage(R.string.LogoNoPerm).setPositiveButton(R.string.OK)
                .setAutoDismiss(4000)
                .setOnDismiss(it -> {
                    // Runs whether the user taps OK or the 4000 ms auto-dismiss fires, so the
                    // gallery always opens next.
                    pickImageLauncher.launch("image/*");
                    return Unit.INSTANCE;
                }).show();
    }

    @Override
    public UseCase getUseCaseGroup() {
        // The capture use case CameraActivity binds, which is the one the
        // bitmapCallback.takePicture call uses.
        return bitmapCallback.getImageCapture();
    }
}
