/*
 * Holds the state of the android.hardware.Camera screens across configuration changes. The busy
 * flag and the error feed are reached through inner holder objects, which share this model's
 * fields.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.EventLiveData

/**
 * State of the android.hardware.Camera screens: the busy flag while a camera opens, the error of
 * a failed open, and whether the camera has a torch and whether it is on.
 */
open class BaseCameraModel(application: Application) : AndroidViewModel(application) {
    private var busy = false
    private val errors = EventLiveData<String>()
    private val loading = LoadingState()
    private val previewState = PreviewState()
    /**
     * Plain fields rather than LiveData: screens read them when needed, and nothing is notified
     * when they change.
     */
    private var flashAvailable = false
    private var flashEnabled = false

    /** The message of each failed open. */
    fun getErrorLiveData(): LiveData<String> = errors

    fun loadingState(): LoadingState = loading

    fun previewStateHolder(): PreviewState = previewState

    fun flashAvailable(): Boolean = flashAvailable

    fun flashEnabled(): Boolean = flashEnabled

    fun setFlashAvailableState(available: Boolean) {
        flashAvailable = available
    }

    fun setFlashEnabledState(enabled: Boolean) {
        flashEnabled = enabled
    }

    /** The busy flag, set on the main thread. */
    inner class LoadingState {
        /**
         * Reads the outer model's field, so the flag lasts as long as the model does.
         */
        fun get(): Boolean = busy

        fun set(value: Boolean) {
            busy = value
        }
    }

    /** Where a failed open reports its message, on the main thread. */
    inner class PreviewState {
        fun setErrorMessage(message: String) {
            // Setting the value pushes the message to observers of getErrorLiveData.
            errors.value = message
        }
    }
}
