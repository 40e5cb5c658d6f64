// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (CameraX is not served here; there is no camera device: a bound camera has no flash unit and delivers no frames by itself).
package androidx.camera.lifecycle

import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import android.content.Context

/**
 * The process's camera provider: binds use cases to a camera for as long as a lifecycle lives.
 */
class ProcessCameraProvider private constructor() {
    private val bound = LinkedHashSet<UseCase>()

    /**
     * Binds [useCases] to the camera [cameraSelector] picks, until [lifecycleOwner] is destroyed
     * or they are unbound.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        check(lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Trying to bind to a destroyed lifecycle" }
        require(cameraSelector.lensFacing == CameraSelector.LENS_FACING_BACK) { "No available camera can be found" }
        val camera = DeviceCamera()
        // Use cases are bound at once and taken over even from another lifecycle. CameraX throws
        // for the latter and runs use cases only while the lifecycle is at least started.
        for (useCase in useCases) {
            useCase.bindToCamera(camera)
            bound.add(useCase)
        }
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbind(*useCases)
        })
        return camera
    }

    fun unbind(vararg useCases: UseCase) {
        for (useCase in useCases) {
            if (bound.remove(useCase)) useCase.bindToCamera(null)
        }
    }

    fun unbindAll() {
        unbind(*bound.toTypedArray())
    }

    /** The back camera of a phone without a flash unit: the torch stays off. */
    private class DeviceCamera : Camera, CameraInfo, CameraControl {
        private val torch = MutableLiveData(TorchState.OFF)

        override fun getCameraInfo(): CameraInfo = this
        override fun getCameraControl(): CameraControl = this
        override fun hasFlashUnit() = false
        override fun getTorchState(): LiveData<Int> = torch
        override fun enableTorch(torch: Boolean) {
            // no flash unit: the real camera fails the request and the torch stays off
        }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /** The provider, once CameraX is initialised (at once here). */
        suspend fun awaitInstance(context: Context): ProcessCameraProvider = instance
    }
}
