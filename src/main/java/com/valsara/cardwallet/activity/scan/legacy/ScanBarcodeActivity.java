/*
 * Scans a barcode from the camera preview, or takes a typed number, and hands the number and its
 * format either back to the caller or on to an edit screen. When the camera is ready, a preview
 * callback decodes the middle of each frame with ZXing, and a timer redraws the overlay ten times
 * a second until onPause stops it. The decoder path and both manual paths meet in finishWithCard.
 * That method picks a destination from getCallingPackage and the launch extras, then finishes the
 * activity.
 */
package com.valsara.cardwallet.activity.scan.legacy;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.View;

import com.valsara.cardwallet.activity.EditCardActivity;
import com.valsara.cardwallet.activity.EditCouponActivity;

import camera.CameraActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import app.binding.ActivityScanBarcodeBinding;

import util.ScanFeedback;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Lazy;
import kotlin.LazyKt;

@SuppressWarnings("deprecation")
public final class ScanBarcodeActivity extends CameraActivity {

    static {
        new Companion();
    }

    /**
     * Has only a private constructor, so code outside this class cannot create one.
     */
    public static final class Companion {
        private Companion() {
        }
    }
    /**
     * Created lazily because getLayoutInflater cannot be used while the constructor runs; the
     * first getBinding call inflates the layout and later calls reuse it.
     */
    private final Lazy binding;
    /**
     * Format name read from the CardType extra in onCreate; it may be null, and onBackPressed then
     * falls back to CODE_128.
     */
    private String cardType;
    /**
     * Repeating overlay-redraw timer; it is null until the camera is available and null again
     * after onPause.
     */
    private Timer refreshTimer;

    public ScanBarcodeActivity() {
        this.binding = LazyKt.lazy(() -> ActivityScanBarcodeBinding.inflate(this.getLayoutInflater()));
    }

    /**
     * Static bridge that lets the preview callback reach the private finishWithCard.
     */
    public static final void submitResult(ScanBarcodeActivity activity, String cardNumber,
            BarcodeFormat format) {
        activity.finishWithCard(cardNumber, format);
    }

    private final ActivityScanBarcodeBinding getBinding() {
        return (ActivityScanBarcodeBinding) this.binding.getValue();
    }

    /**
     * Routes by launch mode: getCallingPackage is null when the activity was started without
     * expecting a result, so the number goes forward to an editor; otherwise it is returned to the
     * caller. In both cases CardType carries the enum constant name, for example QR_CODE.
     */
    private final void finishWithCard(String cardNumber, BarcodeFormat format) {
        String callingPackage = this.getCallingPackage();
        Intent intent;
        if (callingPackage == null) {
            int cardIndex = getIntent().getIntExtra("ViewIndex", -1);
            int cardId = getIntent().getIntExtra("CardID", -1);
            // At least one of ViewIndex or CardID must be non-negative; with neither, the scan has
            // nowhere to go and an IllegalArgumentException is thrown before anything finishes.
            boolean legalCard = cardIndex >= 0 || cardId >= 0;
            if (!legalCard) {
                throw new IllegalArgumentException("Creation of unknown object");
            }

            // ViewIndex wins when both are set: ViewIndex 3 with CardID 7 opens EditCardActivity
            // and forwards only ViewIndex 3.
            if (cardIndex >= 0) {
                intent = new Intent(this, EditCardActivity.class);
            } else {
                intent = new Intent(this, EditCouponActivity.class);
            }

            intent.putExtra("CardNumber", cardNumber);
            intent.putExtra("CardType", format.toString());
            if (cardIndex >= 0) {
                intent.putExtra("ViewIndex", cardIndex);
            } else {
                intent.putExtra("CardID", cardId);
            }

            this.startActivity(intent);
        } else {
            intent = new Intent();
            intent.putExtra("CardNumber", cardNumber);
            intent.putExtra("CardType", format.toString());
            this.setResult(Activity.RESULT_OK, intent);
        }

        // Reached on both routing paths, so the scanner does not stay on the back stack under the
        // editor it started.
        this.finishAfterTransition();
    }

    private static final void onManualEntryClick(ScanBarcodeActivity activity, View view) {
        Editable editable = activity.getBinding().cardId.getText();
        if (!TextUtils.isEmpty(editable)) {
            // Typed numbers always go out as CODE_128 here, unlike onBackPressed, which uses the
            // CardType extra.
            activity.finishWithCard(editable.toString(), BarcodeFormat.CODE_128);
        }

    }

    private static final void onTorchClick(ScanBarcodeActivity activity, View view) {
        activity.getViewModel().toggleFlash();
    }

    @Override
    public void onPermissionDenied() {
        this.getBinding().camFrame.setVisibility(View.GONE);
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return this.getBinding().preview.getHolder();
    }

    @Override
    public void onCameraAvailable(Camera camera) {
        // INVISIBLE rather than GONE keeps the torch button's space in the layout on devices
        // without a flash.
        this.getBinding().flashLight.setVisibility(this.getViewModel().flashAvailable() ? View.VISIBLE : View.INVISIBLE);
        // A new callback starts with processing false, so each call to onCameraAvailable re-arms
        // decoding.
        camera.setPreviewCallback(new ScanBarcodeActivity.CameraPreviewCallback());
        // The earlier timer is cancelled first, so repeated camera callbacks do not leave several
        // redraw timers running.
        Timer oldTimer = this.refreshTimer;
        if (oldTimer != null) {
            oldTimer.cancel();
        }
        this.refreshTimer = new Timer();
        Timer timer = refreshTimer;
        // Redraws at once and then every 100 ms; the task runs on the Timer thread, which is why
        // it calls postInvalidate rather than invalidate.
        timer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    ScanBarcodeActivity.this.getBinding().drawView.postInvalidate();
                }
        }, 0L, 100L);
    }


    @Override
    public void onBackPressed() {
        Editable text = this.getBinding().cardId.getText();
        // With no text, back cancels; with text, back submits that text like the confirm button
        // does, except that the format comes from CardType.
        if (TextUtils.isEmpty(text)) {
            this.setResult(Activity.RESULT_CANCELED);
            this.finishAfterTransition();
        } else {
            if (TextUtils.isEmpty(cardType)) {
                this.cardType = "CODE_128";
            }

            String cardNumber = text.toString();
            // valueOf needs cardType to be an exact BarcodeFormat constant name such as EAN_13;
            // any other non-empty value throws IllegalArgumentException.
            finishWithCard(cardNumber, BarcodeFormat.valueOf(cardType));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getBinding().getRoot());
        this.getBinding().cardId.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The confirm button is enabled only while the field holds text, and
                // onManualEntryClick checks for emptiness again.
                ScanBarcodeActivity.this.getBinding().validateId.setEnabled(!TextUtils.isEmpty(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        this.getBinding().validateId.setOnClickListener((view) -> ScanBarcodeActivity.onManualEntryClick(ScanBarcodeActivity.this, view));
        Intent intent = this.getIntent();
        String cardNumber = intent.getStringExtra("CardNumber");
        this.cardType = intent.getStringExtra("CardType");
        // The watcher is already attached, so prefilling the field also enables the confirm button
        // at once.
        if (cardNumber != null) {
            this.getBinding().cardId.setText(cardNumber);
        }

        this.getBinding().flashLight.setOnClickListener(view -> ScanBarcodeActivity.onTorchClick(ScanBarcodeActivity.this, view));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops overlay redraws while paused; the next onCameraAvailable creates a new timer.
        Timer timer = this.refreshTimer;
        if (timer != null) {
            timer.cancel();
        }

        this.refreshTimer = null;
    }
    /**
     * Decodes camera preview frames until one yields a barcode, then submits that barcode once.
     */
    public final class CameraPreviewCallback implements Camera.PreviewCallback {
        /**
         * Set after the first successful decode and never cleared, so frames that arrive while the
         * activity finishes are ignored.
         */
        private boolean processing;
        /**
         * One reader per callback, reused across frames; decode gets no hints, so the reader tries
         * every format it supports.
         */
        private final MultiFormatReader reader;

        public CameraPreviewCallback() {
            this.reader = new MultiFormatReader();
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (!this.processing) {
                Camera.Parameters parameters = camera.getParameters();
                int width = parameters.getPreviewSize().width;
                // For a 1280x720 preview the crop is left 256, top 120, width 768 and height 480.
                // That is the middle 60% across and two thirds down, rounded to the nearest pixel
                // by the +0.5 and the int cast.
                int height = parameters.getPreviewSize().height;
                // Decode only the central part of the preview frame.
                PlanarYUVLuminanceSource source = (new PlanarYUVLuminanceSource(
                        data,
                        width, height,
                        (int) (0.2F * (float) width + 0.5F),
                        (int) (0.16666667F * (float) height + 0.5F),
                        (int) ((float) width * 0.6F + 0.5F),
                        (int) ((float) height * 0.6666666F + 0.5F),
                        false)
                );
                // HybridBinarizer thresholds each local block separately, which copes with uneven
                // light across a label.
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

                try {
                    // A NotFoundException means this frame held no barcode; it is swallowed so the
                    // next frame simply tries again.
                    Result result = reader.decode(bitmap, null);
                    if (result != null) {
                        ScanBarcodeActivity activity = ScanBarcodeActivity.this;
                        // Set before submitting, so frames delivered while the activity finishes
                        // cannot submit the same code a second time.
                        this.processing = true;
                        ScanFeedback.INSTANCE.play();
                        String text = result.getText();
                        BarcodeFormat format = result.getBarcodeFormat();
                        ScanBarcodeActivity.submitResult(activity, text, format);
                    }
                } catch (NotFoundException ignored) { }
            }

        }
    }

}
