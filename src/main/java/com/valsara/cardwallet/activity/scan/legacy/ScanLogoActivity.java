/*
 * Captures a logo image, either from the camera or from an image picked in the gallery, and hands
 * it back through WalletStore rather than through the result intent. Both sources end in
 * finishWithBitmap. That method stores the bitmap and returns RESULT_OK, or for a null bitmap
 * stores null and returns RESULT_CANCELED, then finishes. The gallery picker is registered at
 * construction and also opens by itself after the camera-permission dialog closes. A capturing
 * flag stops repeated shutter presses while a photo is in progress.
 */
package com.valsara.cardwallet.activity.scan.legacy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.valsara.cardwallet.R;

import camera.CameraActivity;

import app.binding.ActivityScanLogoBinding;

import com.panaustikx.smartalert.SmartAlertDialog;

import java.io.FileNotFoundException;
import java.io.InputStream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.io.CloseableKt;

import app.coupon.WalletStore;

public final class ScanLogoActivity extends CameraActivity {
    /**
     * Inflated on the first getBinding call, once the activity can supply a layout inflater.
     */
    private final Lazy binding;
    /**
     * Set while a picture is being taken, so later presses do nothing; a failed capture clears it.
     */
    private boolean capturing;
    /**
     * Registered in the constructor because registerForActivityResult must run before the activity
     * starts; the chosen image arrives in onImagePicked.
     */
    private final ActivityResultLauncher<String> galleryLauncher;

    private final ActivityScanLogoBinding getBinding() {
        return (ActivityScanLogoBinding) this.binding.getValue();
    }

    private static final void onCaptureClick(ScanLogoActivity activity, View view) {
        activity.takePicture();
    }

    private static final void onGalleryClick(ScanLogoActivity activity, View view) {
        activity.galleryLauncher.launch("image/*");
    }

    private static final void onTorchClick(ScanLogoActivity activity, View view) {
        activity.getViewModel().toggleFlash();
    }

    private static final void onImagePicked(ScanLogoActivity activity, Uri uri) {
        // A null uri means the picker closed without a choice; nothing is finished, so the
        // activity stays open for another try.
        if (uri != null) {
            Bitmap bitmap = null;
            try {
                InputStream stream = activity.getContentResolver().openInputStream(uri);
                if (stream != null) {
                    Throwable failure = null;
                    try {
                        bitmap = BitmapFactory.decodeStream(stream);
                    } catch (Throwable e) {
                        failure = e;
                        throw e;
                    } finally {
                        // Closes the stream whether or not decoding threw; passing the failure
                        // keeps an error from close from hiding the original one.
                        CloseableKt.closeFinally(stream, failure);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is treated like an undecodable image: the null bitmap leads to a
                // cancelled result.
                bitmap = null;
            }

            activity.finishWithBitmap(bitmap);
        }

    }

    private final void finishWithBitmap(Bitmap result) {
        if (result != null) {
            WalletStore.Companion.setBitmap(result);
            // The intent carries no extras; callers read the image from WalletStore.
            this.setResult(Activity.RESULT_OK, new Intent());
        } else {
            // The store is written on this branch too, so a cancelled capture replaces any earlier
            // bitmap with null.
            WalletStore.Companion.setBitmap(result);
            this.setResult(Activity.RESULT_CANCELED);
        }
        this.finishAfterTransition();
    }

    private final void takePicture() {
        if (!this.capturing) {
            // Set before the camera call; only the failure paths below clear it, because a
            // completed capture finishes the activity.
            this.capturing = true;
            Camera camera = this.getViewModel().getCamera();
            if (camera != null) {
                try {
                    // Only the JPEG callback is given, so the data that reaches onPictureTaken is
                    // the compressed picture.
                    camera.takePicture(() -> ScanLogoActivity.onShutter(), null, null, (data, pictureCamera) -> onPictureTaken(ScanLogoActivity.this, data, pictureCamera));
                } catch (Exception e) {
                    Log.e("ScanLogoActivity", "Fail to take picture.", e);
                    this.capturing = false;
                }

            } else {
                this.capturing = false;
            }
        }
    }

    private static final void onShutter() {
    }

    private static final void onPictureTaken(ScanLogoActivity activity, byte[] data, Camera camera) {
        // decodeByteArray returns null for data it cannot decode, and finishWithBitmap turns that
        // into a cancelled result.
        activity.finishWithBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
    }
    
    @Override
    public void onPermissionDenied() {
        SmartAlertDialog dialog = (new SmartAlertDialog(this)).setMessage(R.string.LogoNoPerm);
        // The dialog closes itself after 4000 ms unless dismissed sooner, and every dismissal
        // opens the gallery picker, so denying the camera still leaves a way to choose a logo.
        dialog.setPositiveButton(R.string.OK).setAutoDismiss(4000L).setOnDismiss(it -> {
            ScanLogoActivity.this.galleryLauncher.launch("image/*");
            return Unit.INSTANCE;
        }).show();
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return this.getBinding().preview.getHolder();
    }

    @Override
    public void onCameraAvailable(Camera camera) {
        this.getBinding().flashLight.setVisibility(this.getViewModel().flashAvailable() ? View.VISIBLE : View.INVISIBLE);
        this.getBinding().drawView.setCameraLimits(camera);
    }

    @Override
    public void onBackPressed() {
        // Back cancels and writes null into WalletStore.
        this.finishWithBitmap(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getBinding().getRoot());
        this.getBinding().takePict.setOnClickListener((view) -> ScanLogoActivity.onCaptureClick(this, view));
        this.getBinding().searchGallery.setOnClickListener((view) -> ScanLogoActivity.onGalleryClick(this, view));
        this.getBinding().flashLight.setOnClickListener((view) -> ScanLogoActivity.onTorchClick(this, view));
    }

    public ScanLogoActivity() {
        this.binding = LazyKt.lazy(() -> ActivityScanLogoBinding.inflate(this.getLayoutInflater()));
        this.galleryLauncher = this.registerForActivityResult(new ActivityResultContracts.GetContent(), (uri) -> ScanLogoActivity.onImagePicked(ScanLogoActivity.this, uri));
    }
}
