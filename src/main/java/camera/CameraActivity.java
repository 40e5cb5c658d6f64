/*
 * Base screen for camera capture: it hands permission handling to PermissionHelper on create, then
 * opens the camera through a CameraModel view model on resume and releases it on pause. The view
 * model reports back through two live data streams observed from onCreate. A delivered camera
 * reaches the subclass through onCameraAvailable only while the activity is resumed, and an error
 * string is shown in an alert dialog. Subclasses supply the surface holder and react to denial,
 * and the denied flag decides on each resume whether to retry or leave.
 */
package camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelLazy;

import app.camera.CameraModel;

import com.valsara.cardwallet.R;
import com.panaustikx.smartalert.AlertType;

import com.panaustikx.smartalert.SmartAlertDialog;

import app.observer.CallbackObserver;

import imageloading.PermissionHelper;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import ui.permission.RequestPermissionFragment;

import com.valsara.cardwallet.activity.BaseActivity;

public abstract class CameraActivity extends BaseActivity implements RequestPermissionFragment.OnPermissionListener
{
    /**
     * Resolved on the first getViewModel call from this activity's store and default factory, so
     * the same CameraModel is kept across configuration changes.
     */
    private final Lazy viewModel;
    private final Observer<Camera> cameraObserver;
    private final CallbackObserver<String> errorObserver;
    
    /**
     * Set when a permission result is not granted and never cleared here, so every later onResume
     * takes the retry-or-leave branch instead of checking the grant.
     */
    private boolean permissionDenied;
    
    public abstract SurfaceHolder getSurfaceHolder();
    
    public abstract void onCameraAvailable(final Camera camera);
    
    public abstract void onPermissionDenied();
    
    public CameraActivity() {
        super();
        this.viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(CameraModel.class), new ViewModelStoreProvider(this), new ViewModelFactoryProvider(this));
        this.cameraObserver = camera -> forwardCameraResult(this, camera);
        this.errorObserver = new CallbackObserver<>(new Function1() {
            public final void showError(final String s) {
                Intrinsics.checkNotNullParameter(s, "it");
                // The leading empty string turns the resource CharSequence into a String; the
                // message is the resource text, a newline, then the reported error.
                final String text = "" + CameraActivity.this.getResources().getText(R.string.CannotGetCamera) + "\n" + s;
                new SmartAlertDialog(CameraActivity.this, AlertType.Error, true, true, false).setTitle(R.string.error).setMessage(text).setPositiveButton(R.string.close, null).show();
            }
            
            @Override
            public Object invoke(final Object o) {
                this.showError((String)o);
                // Function1 must return a value, so Unit stands for no result.
                return Unit.INSTANCE;
            }
        });
    }
    
    private static final void forwardCameraResult(final CameraActivity cameraActivity, final Camera camera) {
        Intrinsics.checkNotNullParameter(cameraActivity, "this$0");
        // A null camera carries no result and is ignored.
        if (camera != null) {
            // A camera whose open ended after the pause is released; onResume opens one again.
            if (!cameraActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                cameraActivity.getViewModel().releaseCamera(cameraActivity.getSurfaceHolder());
            } else {
                cameraActivity.onCameraAvailable(camera);
            }
        }
    }
    
    @Override
    public void onPermissionResult(final int requestCode, final int grantResult) {
        // Results for any other request code are ignored; a grant result of 1 opens the camera and
        // every other value counts as a denial.
        if (requestCode == 314) {
            if (grantResult == 1) {
                this.getViewModel().openCamera(this.getSurfaceHolder());
            }
            else {
                this.permissionDenied = true;
                this.onPermissionDenied();
            }
        }
    }
    
    protected final CameraModel getViewModel() {
        return (CameraModel) this.viewModel.getValue();
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PermissionHelper.INSTANCE.requestPermission(this);
        // Observing with this activity as owner delivers values only while it is at least started
        // and drops both observers when it is destroyed.
        this.getViewModel().getCameraLiveData().observe(this, this.cameraObserver);
        this.getViewModel().getErrorLiveData().observe(this, this.errorObserver);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The busy value changes on this thread only, so the open in progress is not waited for
        // here: the camera observer releases a camera that arrives after the pause.
        this.getViewModel().releaseCamera(this.getSurfaceHolder());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // An activity that is closing gets no camera, so nothing is left for onPause to release.
        if (this.isFinishing()) {
            return;
        }
        if (this.permissionDenied) {
            // When a retry is no longer allowed the screen is left instead of opening a camera
            // without permission.
            if (!PermissionHelper.INSTANCE.canRetryAfterDenial(this)) {
                this.onBackPressed();
            }
            else {
                this.getViewModel().openCamera(this.getSurfaceHolder());
            }
        }
        else if (PermissionHelper.INSTANCE.isPermissionGranted(this)) {
            this.getViewModel().openCamera(this.getSurfaceHolder());
        }
        // Added on every resume and kept while the window stays up, so the screen does not sleep
        // during capture.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
