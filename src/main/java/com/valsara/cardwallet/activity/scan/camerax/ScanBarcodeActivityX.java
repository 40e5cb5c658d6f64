/*
 * Reads a barcode either from camera frames or from the text field, then hands the code and its
 * format on. The analyzer decodes each frame's luminance plane with ZXing until the first hit, and
 * after that it ignores every later frame. The manual-entry button and the back key go through the
 * same forwardResult as a camera scan. forwardResult either returns the result to a calling
 * activity or opens an edit screen chosen by intent extras, and then it finishes. While the camera
 * is bound, a timer redraws the overlay every 100 ms, and onPause stops it.
 */
package com.valsara.cardwallet.activity.scan.camerax;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.camera.core.Camera;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.view.PreviewView;

import app.camera2.CameraActivity;
import app.capture.FrameAnalyzer;

import com.valsara.cardwallet.activity.EditCardActivity;
import com.valsara.cardwallet.activity.EditCouponActivity;

import app.binding.ActivityScanBarcodeXBinding;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Lazy;
import kotlin.LazyKt;

import util.ByteBuffers;
import util.ScanFeedback;

/**
 * An activity that reads a barcode from the camera or takes one typed in by hand.
 */
public final class ScanBarcodeActivityX extends CameraActivity {
    /**
     * Inflated on the first getBinding call, so the view tree exists before setContentView in
     * onCreate uses it.
     */
    private final Lazy binding = LazyKt.lazy(() -> {
        return ActivityScanBarcodeXBinding.inflate(getLayoutInflater());
    });
    /**
     * Created in onCameraProviderReady, and cancelled and set to null in onPause. Null means no
     * redraw is scheduled.
     */
    private Timer refreshTimer;
    /**
     * Format name passed in by the launching intent, read back with BarcodeFormat.valueOf when
     * leaving by the back key.
     */
    private String cardType;

    private final FrameAnalyzer analyzer = new FrameAnalyzer() {
        private final MultiFormatReader reader = new MultiFormatReader();
        // Set on the first successful decode, so later frames return at once and forwardResult
        // runs only once for this analyzer.
        private boolean found;

        @Override
        public void analyzeImage(final ImageProxy image) {
            if (found) {
                //already got a match
                return;
            }

            // Only the first plane is read: its luminance rows, rowStride bytes apart, cover the
            // whole width-by-height frame.
            ByteBuffer buff = image.getPlanes()[0].getBuffer();
            byte[] data = ByteBuffers.toByteArray(buff);
            int rowStride = image.getPlanes()[0].getRowStride();
            int height = image.getHeight();

            BinaryBitmap binaryImage;
            try {
                // rowStride is used as the data width and the crop is image width from left 0, top
                // 0, so row padding is skipped. For example, a stride of 1280 with a width of 1200
                // ignores 80 bytes per row. Any exception here drops the frame.
                final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, rowStride, height,
                        0, 0, image.getWidth(), height, false);
                binaryImage = new BinaryBitmap(new HybridBinarizer(source));
            } catch (Exception ex) {
                return;
            }

            try {
                // Null hints let the reader try its default formats. A frame with no barcode
                // raises NotFoundException, and the next frame is tried.
                Result scanResult = reader.decode(binaryImage, null);
                if (scanResult != null) {
                    //we scanned a barcode - give feedback and return value
                    found = true;
                    ScanFeedback.INSTANCE.play();
                    String scanStr = scanResult.getText();
                    BarcodeFormat scanType = scanResult.getBarcodeFormat();
                    forwardResult(scanStr, scanType);
                }
            } catch (NotFoundException e) {
                //no match
            }
        }
    };

    /**
     * An empty field does nothing. Typed codes are always sent as CODE_128 here, unlike the
     * back-key path, which uses cardType.
     */
    private void onManualEntryClick(View ignored) {
        Editable field = getBinding().cardId.getText();
        if (!TextUtils.isEmpty(field)) {
            forwardResult(field.toString(), BarcodeFormat.CODE_128);
        }
    }

    private void forwardResult(String result, BarcodeFormat format) {
        Intent ret;

        //Determine return
        if (getCallingPackage() == null) {
            // No caller awaits a result, so the extras pick the target. ViewIndex >= 0 opens
            // EditCardActivity; otherwise CardID >= 0 opens EditCouponActivity. For example,
            // ViewIndex 2 with CardID 5 opens EditCardActivity with only ViewIndex. When both are
            // -1, it throws.
            int iViewIndex = getIntent().getIntExtra("ViewIndex", -1);
            int iCardID = getIntent().getIntExtra("CardID", -1);
            boolean bCardExists = (iViewIndex >= 0 || iCardID >= 0);
            if (!bCardExists) {
                throw new IllegalArgumentException("Creation of unknown object");
            }
            Intent getCard = (iViewIndex >= 0) ? new Intent(this, EditCardActivity.class)
                    : new Intent(this, EditCouponActivity.class);
            getCard.putExtra("CardNumber", result);
            // The enum name, such as "QR_CODE", which BarcodeFormat.valueOf can turn back into a
            // format.
            getCard.putExtra("CardType", format.toString());
            if (iViewIndex >= 0) {
                getCard.putExtra("ViewIndex", iViewIndex);
            } else {
                getCard.putExtra("CardID", iCardID);
            }
            startActivity(getCard);
        } else {
            //started for a result, just forward the code and close
            ret = new Intent();

            ret.putExtra("CardNumber", result);
            ret.putExtra("CardType", format.toString());
            setResult(RESULT_OK, ret);
        }

        // Reached on both branches, so this screen closes after forwarding.
        finishAfterTransition();
    }

    private ActivityScanBarcodeXBinding getBinding() {
        return (ActivityScanBarcodeXBinding) binding.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getBinding().getRoot());

        // Added before the prefill below, so setText on a passed-in CardNumber also enables the
        // validate button.
        getBinding().cardId.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                getBinding().validateId.setEnabled(!TextUtils.isEmpty(s));
            }

            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
            }
        });
        getBinding().validateId.setOnClickListener(this::onManualEntryClick);

        Intent received = getIntent();
        String szBarcode = received.getStringExtra("CardNumber");
        cardType = received.getStringExtra("CardType");
        if (szBarcode != null) {
            getBinding().cardId.setText(szBarcode);
        }

        getBinding().flashLight.setOnClickListener(this::onTorchClick);
    }

    private void onTorchClick(final View view) {
        getCameraViewModel().toggleFlash(this);
    }

    @Override
    public void onBackPressed() {
        Editable field = getBinding().cardId.getText();
        if (TextUtils.isEmpty(field)) {
            setResult(RESULT_CANCELED);
            finishAfterTransition();
        } else {
            if (TextUtils.isEmpty(cardType)) {
                cardType = "CODE_128";
            }
            // cardType is non-empty by now. valueOf throws IllegalArgumentException if the name is
            // not a BarcodeFormat constant.
            forwardResult(field.toString(), BarcodeFormat.valueOf(Objects.requireNonNull(cardType)));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //stop timers
        if (refreshTimer != null) refreshTimer.cancel();
        // Cleared so onCameraProviderReady starts a fresh timer. A cancelled Timer cannot schedule
        // again.
        refreshTimer = null;
    }

    @Override
    public PreviewView getPreviewView() {
        return getBinding().preview;
    }

    @Override
    public UseCase getUseCaseGroup() {
        return analyzer.getAnalysis();
    }

    @Override
    public void onCameraProviderReady(Camera camera) {
        //after camera init
        getBinding().flashLight.setVisibility(
                getCameraViewModel().isFlashAvailable() ? View.VISIBLE : View.INVISIBLE);
        //start timer that causes UI refresh
        if (refreshTimer != null) refreshTimer.cancel();
        // The earlier timer is cancelled first, so a repeated ready callback never leaves two
        // timers redrawing.
        refreshTimer = new Timer();

        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's thread, so postInvalidate is used to queue the
                // redraw on the UI thread.
                getBinding().drawView.postInvalidate();
            }
        }, /* delay = */0, /* period = */100);
    }

    @Override
    public void onCameraUnavailable() {
        //don't bother with the camera frame UI
        getBinding().camFrame.setVisibility(View.GONE);
    }

    /**
     * It has only a private constructor and no members, so nothing can create or use it from
     * outside.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
