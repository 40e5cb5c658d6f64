/*
 * Registered as activity lifecycle callbacks, it keeps a weak reference to the resumed activity so
 * that report() can raise an alert on it. Between a pause and the next resume there is no
 * activity, and reports are dropped.
 */
package support

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.annotation.StringRes
import com.panaustikx.smartalert.AlertType
import com.panaustikx.smartalert.SmartAlertDialog
import java.lang.ref.WeakReference

/**
 * Tracks the activity in front, so that billing reports are shown on it.
 */
class LifecycleTracker : Application.ActivityLifecycleCallbacks {
    /**
     * Weak, so a finished activity can still be garbage-collected.
     */
    private var current = WeakReference<Activity>(null)

    fun currentActivity(): Activity? = current.get()

    /** Shows [text] titled [category] on the activity in front; nothing when there is none. */
    fun report(@StringRes category: Int, @StringRes text: Int, level: AlertType) {
        val activity = currentActivity() ?: return
        SmartAlertDialog(activity, level, cancelable = true).setTitle(category).setMessage(text)
            .setPositiveButton(android.R.string.ok).show()
    }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Only the activity that set the reference can clear it, so a late pause from another
        // activity can't erase a newer resume.
        if (current.get() === activity) current = WeakReference(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
