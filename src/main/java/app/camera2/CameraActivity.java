/*
 * Drives a full-screen camera screen whose subclasses provide the preview view, the use case to
 * bind, and the reactions to a ready or unavailable camera. onCreate asks PermissionHelper for
 * permission and observes the view model's camera and error streams. A granted result in
 * onPermissionResult, or a resume with permission already held, calls bindCamera, and the bound
 * Camera comes back through the observer to onCameraProviderReady. A denial is kept in
 * cameraDenied so that later resumes either leave or retry, and onPause waits while binding is in
 * progress.
 */
package app.camera2;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.camera.core.Camera;
import androidx.camera.core.UseCase;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelLazy;

import com.valsara.cardwallet.R;
import com.panaustikx.smartalert.AlertType;

import com.panaustikx.smartalert.SmartAlertDialog;
import app.observer.CallbackObserver;
import imageloading.PermissionHelper;
import ui.permission.RequestPermissionFragment;
import viewmodel.CameraViewModel;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import androidx.appcompat.app.AppCompatActivity;

public abstract class CameraActivity extends AppCompatActivity implements RequestPermissionFragment.OnPermissionListener {

    private static final int PERMISSION_REQUEST_CAMERA = 314;

    /**
     * This is only ever set to true here, so once the camera is denied, every later resume takes
     * the leave-or-retry path.
     */
    private boolean cameraDenied;

    /**
     * Created on the first getValue, which getCameraViewModel triggers; the providers resolve this
     * activity's store and default factory at that moment.
     */
    private final Lazy<CameraViewModel> viewModel;

    private final Observer<Camera> cameraObserver;

    private final CallbackObserver<String> errorObserver;

    public CameraActivity() {
        DefaultFactoryProvider factoryProvider = new DefaultFactoryProvider(this);
        viewModel = new ViewModelLazy<>(Reflection.getOrCreateKotlinClass(CameraViewModel.class),
                new ViewModelStoreProvider(this), factoryProvider);
        CameraActivity activity = this;
        cameraObserver = camera -> forwardCameraResult(activity, camera);

        // Shows an error dialog when the camera cannot be started
        final class CameraErrorDialog extends Lambda<Unit> implements Function1<String, Unit> {
            CameraErrorDialog() {
                super(1);
            }

            public final void showError(String it) {
                // The text is the camera-failure string, a newline, then the error; for example,
                // the error "busy" puts "busy" on its own second line.
                String message = CameraActivity.this.getResources().getText(R.string.CannotGetCamera)
                        .toString() + "\n" + it;
                new SmartAlertDialog(CameraActivity.this, AlertType.Error, true, true, false)
                        .setTitle(R.string.error).setMessage(message)
                        .setPositiveButton(R.string.close, null).show();
            }

            @Override
            public Unit invoke(String it) {
                showError(it);
                return Unit.INSTANCE;
            }
        }
        errorObserver = new CallbackObserver<>(new CameraErrorDialog());
    }

    /**
     * Null camera values are dropped, so subclasses only receive a real Camera.
     */
    private static final void forwardCameraResult(CameraActivity activity, Camera camera) {
        if (camera != null) {
            activity.onCameraProviderReady(camera);
        }
    }

    @Override
    public void onPermissionResult(int requestCode, int grantResult) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // Only a result of exactly 1 counts as granted; anything else marks the camera denied
            // and calls onCameraUnavailable.
            if (grantResult == 1) {
                this.getCameraViewModel().bindCamera(this,
                        this.getPreviewView(),
                        this.getUseCaseGroup());
            } else {
                this.cameraDenied = true;
                this.onCameraUnavailable();
            }
        }
    }

    public abstract void onCameraUnavailable();

    protected final CameraViewModel getCameraViewModel() {
        return viewModel.getValue();
    }

    public abstract PreviewView getPreviewView();

    public abstract UseCase getUseCaseGroup();

    public abstract void onCameraProviderReady(Camera camera);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // fullscreen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PermissionHelper.INSTANCE.requestPermission(this);
        // Registered with this activity as lifecycle owner, so updates arrive only while it is
        // started.
        this.getCameraViewModel().getCamera().observe(this, this.cameraObserver);
        this.getCameraViewModel().getErrors().observe(this, this.errorObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polls every 100 ms on the calling thread until the state is no longer TRUE; a null or
        // false state skips the wait entirely.
        if (Boolean.TRUE.equals(this.getCameraViewModel().getBindingState().getValue())) {
            // wait until the camera binding has finished
            while (Boolean.TRUE.equals(this.getCameraViewModel().getBindingState().getValue())) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.isFinishing()) {
            return;
        }
        if (this.cameraDenied) {
            // If PermissionHelper allows no retry, the screen closes via onBackPressed; otherwise
            // binding is attempted again.
            if (!PermissionHelper.INSTANCE.canRetryAfterDenial(this)) {
                this.onBackPressed();
            } else {
                this.getCameraViewModel().bindCamera(this, this.getPreviewView(), this.getUseCaseGroup());
            }
        } else if (PermissionHelper.INSTANCE.isPermissionGranted(this)) {
            // Without a prior denial, this binds only if permission is already held; otherwise the
            // first bind comes from onPermissionResult.
            this.getCameraViewModel().bindCamera(this, this.getPreviewView(), this.getUseCaseGroup());
        }

        // keep the screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
