/*
 * Sets the window behaviour of the card screen.
 */
package screen

import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Window settings of the main screen, where the cards are shown.
 */
object ScreenSetup {
    /**
     * Keeps the screen shown over the lock screen, so a card held up at a till is still there when
     * the phone locks meanwhile.
     */
    @RequiresApi(Build.VERSION_CODES.O_MR1)
    fun configure(activity: Activity) {
        // This can only be called on API 27 and up; callers on older devices must skip it.
        activity.setShowWhenLocked(true)
    }
}
