/*
 * Each bind gets the camera provider, builds a preview on the screen's PreviewView, clears earlier
 * bindings, and binds the back camera with the screen's use case to the activity's lifecycle. The
 * screen receives the results as LiveData: the bound camera, the failure message, and a flag that
 * is true during the bind. The torch and flash checks work only once a camera has been published.
 */
package viewmodel

import android.app.Activity
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.livedata.EventLiveData
import app.livedata.StateLiveData
import kotlinx.coroutines.launch

/**
 * CameraX side of the scanner screens: binds the back camera, with a preview on the screen's
 * PreviewView and the screen's use case, to the screen's lifecycle; publishes the bound camera,
 * reports failures and switches the torch.
 */
class CameraViewModel(application: Application) : AndroidViewModel(application) {
    private val camera = MutableLiveData<Camera>()
    private val errors = EventLiveData<String>()
    /**
     * Starts false, and every bind ends by setting it back to false, on success or failure.
     */
    private val bindingState = StateLiveData(false)
    private var provider: ProcessCameraProvider? = null

    /** The bound camera, set again on every bind. */
    fun getCamera(): LiveData<Camera> = camera

    /** The message of each failed bind. */
    fun getErrors(): LiveData<String> = errors

    /** True while the use cases are being bound. */
    fun getBindingState(): LiveData<Boolean> = bindingState

    /** The camera provider, null until a camera was bound. */
    fun getProvider(): ProcessCameraProvider? = provider

    /**
     * False before any bind, since there is no camera yet.
     */
    fun isFlashAvailable(): Boolean = camera.value?.cameraInfo?.hasFlashUnit() == true

    /**
     * Binds again (after unbinding all): called on every resume. The binding itself runs on the
     * main thread once the provider is ready, so a pausing screen never waits for it.
     */
    fun bindCamera(activity: ComponentActivity, previewView: PreviewView, useCase: UseCase) {
        // viewModelScope runs on the main thread, which both CameraX binding and setting LiveData
        // values need.
        viewModelScope.launch {
            try {
                // Suspends, without blocking the main thread, until the provider is ready.
                val cameraProvider = ProcessCameraProvider.awaitInstance(activity)
                bindingState.value = true
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                // Clears whatever an earlier bind left, so only this preview and this use case
                // stay bound.
                cameraProvider.unbindAll()
                camera.value = cameraProvider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, useCase)
                provider = cameraProvider
            } catch (e: Exception) {
                // An exception without a message reports its toString instead, which starts with
                // its class name.
                errors.value = e.localizedMessage ?: e.toString()
            } finally {
                // Runs after both branches, so the busy flag never stays stuck at true.
                bindingState.value = false
            }
        }
    }

    /** The flash button: switches the torch of the bound camera on or off. */
    fun toggleFlash(@Suppress("UNUSED_PARAMETER") activity: Activity) {
        val bound = camera.value ?: return
        if (bound.cameraInfo.hasFlashUnit()) {
            // A null torch state counts as off, so the first press turns the torch on.
            bound.cameraControl.enableTorch(bound.cameraInfo.torchState.value != TorchState.ON)
        }
    }
}
