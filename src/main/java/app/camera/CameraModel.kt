package app.camera

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.scope.appScope
import viewmodel.BaseCameraModel

/**
 *   Camera Model and Live Data for binding to Camera View classes.
 *   Flash is managed and toggled.
 */
class CameraModel(application: Application) : BaseCameraModel(application),
    SurfaceHolder.Callback {

    /**
     * window manager for calculating display orientation
     */
    private val windowManager: WindowManager =
        application.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * live data holding the opened camera
     */
    private val cameraLiveData = MutableLiveData<Camera>()

    /**
     * read-only view of [cameraLiveData]
     */
    private val cameraLiveDataView: LiveData<Camera> = cameraLiveData

    /**
     * expose [cameraLiveDataView] as [LiveData] of [Camera] for TypeSafety
     */
    fun getCameraLiveData(): LiveData<Camera> {
        return cameraLiveDataView
    }

    /**
     * the currently opened [Camera], if any
     */
    fun getCamera(): Camera?{
        return cameraLiveData.value
    }

    /**
     * calculate correct orientation based on display rotation
     */
    private fun computeDisplayOrientation(cameraId: Int): Int {
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, cameraInfo)
        // Display rotation in degrees. Any other value is treated as 0.
        val displayOrientation = when(windowManager.defaultDisplay.rotation){
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        var result: Int
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + displayOrientation) % 360
            // The front preview is mirrored, so the angle is inverted. With sensor 270 and
            // rotation 0, (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
            result = (360 - result) % 360  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the difference non-negative: sensor 90 and rotation 180 give (90 -
            // 180 + 360) % 360 = 270.
            result = (cameraInfo.orientation - displayOrientation + 360) % 360
        }
        return result
    }

    /**
     * configure and start the preview surface
     */
    private fun startPreview(holder: SurfaceHolder){
        // Nothing to do until openCamera has published a camera.
        val camera: Camera = getCamera() ?: return
        try {
            // Parameters are applied before the surface is attached and the preview started. Any
            // failure is only logged, leaving the preview off.
            val params = camera.parameters
            // set the focus mode
            params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            if(flashAvailable()){
                // Torch mode keeps the light on during the preview. It is only written when
                // flashAvailable has confirmed torch support.
                params.flashMode = if(flashEnabled()) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            }
            // set Camera parameters
            camera.parameters = params
            // set the surface that shows the preview
            camera.setPreviewDisplay(holder)
            // start the preview
            camera.startPreview()
        } catch (e: Exception) {
            Log.e("CameraModel", "Failed to start Camera preview", e)
        }
    }

    /**
     * release the camera resources
     */
    fun releaseCamera(holder: SurfaceHolder){
        val camera: Camera = getCamera() ?: return
        // The preview is stopped and the torch turned off before the camera is released.
        stopPreview()
        try{
            holder.removeCallback(this)
            camera.release()
        } catch (e: Exception) {
            Log.e("CameraModel", "Failed to release Camera preview", e)
        } finally {
            // Cleared even when release throws, so getCamera returns null and later calls become
            // no-ops.
            cameraLiveData.value = null
        }
    }

    /**
     * stop the camera preview
     */
    fun stopPreview(){
        val camera: Camera = getCamera() ?: return
        try {
            // Also detaches the surface and turns the torch off, so a later startPreview starts
            // from a known state; the preview callback stays. Errors are logged, not rethrown.
            camera.stopPreview()
            camera.setPreviewDisplay(null)
            val params = camera.parameters
            // set the flash to off
            params.flashMode = Camera.Parameters.FLASH_MODE_OFF
            // set Camera parameters
            camera.parameters = params
        } catch ( e: Exception){
            Log.e("CameraModel", "Failed to stop Camera preview", e)
        }
    }

    /**
     * memory management
     */
    override fun onCleared() {
        super.onCleared()
        // Only the preview is stopped here. The camera itself is released through releaseCamera.
        stopPreview()

    }

    ///SurfaceHolder.Callback

    /**
     * implement preview surface resize
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Restarted so the preview uses the changed surface. startPreview reapplies focus and
        // flash mode.
        stopPreview()
        startPreview(holder)
    }

    /**
     * no-op; the preview is started in [surfaceChanged]
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    /**
     * unregister from the holder and stop the camera preview
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Unregistered so later surface events no longer reach this model.
        holder.removeCallback(this)
        stopPreview()
    }

    ///flash

    /**
     * Toggle the flash state
     */
    fun toggleFlash() {
        val camera: Camera = getCamera() ?: return
        if(flashAvailable()){
            // The state is flipped first so the parameters below read the new value.
            setFlashEnabledState(!flashEnabled())
            try {
                val params = camera.parameters
                // set the focus mode
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                if(flashAvailable()){
                    params.flashMode = if(flashEnabled()) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
                }
                // set Camera parameters
                camera.parameters = params
            } catch (e: Exception){
                // Flipped back so the stored state matches the camera after a failed update.
                setFlashEnabledState(!flashEnabled())
                Log.e("CameraModel", "Failed to switch flashlight", e)
            }
        }
    }

    /**
     * Open the back-facing camera (or the first one) in the background
     */
    fun openCamera(holder: SurfaceHolder) {
        // While a load is in progress, repeated calls are no-ops until it finishes on the main
        // thread.
        if(loadingState().get()){
            return
        }
        loadingState().set(true)
        // release the resources first
        releaseCamera(holder)
        var errorMessage: String? = null
        var openedCamera: Camera? = null
        // launch the background coroutine processing
        appScope.launch(Dispatchers.IO) {
            try {
                val cameraInfo = Camera.CameraInfo()
                // Falls back to camera 0 when no back-facing camera is found.
                var idx = 0
                for (i in 0 until Camera.getNumberOfCameras()) {
                    Camera.getCameraInfo(i, cameraInfo)
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        idx = i
                        break
                    }
                }
                openedCamera = Camera.open(idx)
                openedCamera?.setDisplayOrientation(computeDisplayOrientation(idx))
            } catch ( e: Exception){
                Log.e("CameraModel", "failed to open Camera", e)
                // prefer the localized message unless it is blank
                var message: String? = e.localizedMessage
                // A blank localized message falls back to message. Both are trimmed of spaces and
                // control characters.
                if (message != null) {
                    if (message.trim { it <= ' ' } == "") {
                        message = e.message
                    }
                } else {
                    message = e.message
                }
                // A null message becomes an empty string, which still counts as an error below.
                errorMessage = message?.trim { it <= ' ' } ?: ""
            }
            // The loading state, LiveData value and holder callbacks are updated on the main
            // thread.
            withContext(Dispatchers.Main){
                loadingState().set(false)
                openedCamera.let {
                    if(errorMessage == null && it != null) {
                        val camera = it
                        // finish setting up the camera
                        holder.addCallback(this@CameraModel)
                        // The system feature only reports that some flash exists. It is narrowed
                        // below to torch support.
                        setFlashAvailableState(getApplication<Application>().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                        // if we have flash feature, discover the supported modes
                        if(flashAvailable()){
                            // assume no torch until the supported modes say otherwise
                            setFlashAvailableState(false)
                            // Without a list of supported modes, flash stays unavailable.
                            camera.parameters.also { p ->
                                p.supportedFlashModes?.let { m ->
                                    setFlashAvailableState(m.contains(Camera.Parameters.FLASH_MODE_TORCH))
                                }
                            }
                        }
                        // Published before startPreview, which reads the camera back through
                        // getCamera.
                        cameraLiveData.value = it
                        startPreview(holder)
                    } else if(errorMessage != null) {
                        // Releases the camera opened before the failure, if any, and any camera
                        // left from before, then shows the message.
                        it?.release()
                        releaseCamera(holder)
                        previewStateHolder().setErrorMessage(errorMessage!!)
                    }
                }
            }
        }
    }
}
