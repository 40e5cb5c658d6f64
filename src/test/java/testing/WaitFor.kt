/*
 * Polls done between drains of the main looper, every 10 ms, and fails with IllegalStateException
 * once 10 seconds pass.
 */
package testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main thread until [done] holds, while the app's background work goes on; fails after 10 s. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}
