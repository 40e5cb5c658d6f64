/*
 * Starts the camera permission round through RequestPermissionFragment, with the title, rationale,
 * refusal text and button all read from string resources. The answer comes back to the activity
 * later, never as a return value. Both checks below read the current grant on every call.
 */
package imageloading

import androidx.fragment.app.FragmentActivity
import com.valsara.cardwallet.R
import ui.permission.RequestPermissionFragment

/**
 * The camera permission round of the camera screens. The activity implements
 * [RequestPermissionFragment.OnPermissionListener] and gets the answer as onPermissionResult(314, …).
 */
object PermissionHelper {
    /**
     * The activity matches this request code in onPermissionResult, so a change here must be made
     * there too.
     */
    private const val REQUEST_CAMERA = 314

    /**
     * Asks for the camera through the permission fragment (rationale before asking again, sorry
     * after a final refusal); answers at once when the permission is held.
     */
    fun requestPermission(activity: FragmentActivity) {
        val title = activity.getString(R.string.CameraPermTitle)
        val button = activity.getString(R.string.OK)
        // Both arrays are ordered title, message, button.
        val fragment = RequestPermissionFragment.obtainCameraFragment(activity, REQUEST_CAMERA,
            arrayOf(title, activity.getString(R.string.CameraPermRationale), button),
            arrayOf(title, activity.getString(R.string.CameraPermSorry), button))
        // obtain only schedules the fragment, which asks once it is attached
        activity.supportFragmentManager.executePendingTransactions()
        // The pending add has run by this point, so the fragment is attached when it is asked to
        // check.
        fragment.checkAndRequest()
    }

    fun isPermissionGranted(activity: FragmentActivity): Boolean =
        RequestPermissionFragment.hasCameraPermission(activity)

    /** After a refusal, the camera may be used again only once the permission is held. */
    fun canRetryAfterDenial(activity: FragmentActivity): Boolean =
        RequestPermissionFragment.hasCameraPermission(activity)
}
