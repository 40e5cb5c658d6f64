/*
 * Starts whatever activity the manifest marks as launcher, with the real application, on a 360×640
 * dp xhdpi screen, which is 720×1280 pixels at xhdpi's 2× density. Once setup brings it to resumed
 * and the main looper is drained, it prints the visible texts depth first. It then draws the decor
 * view into a bitmap of the same size and saves that as a PNG.
 */
package start

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import testing.firstNativeDecode

/**
 * The start (README): the launcher activity of the manifest, with the real application, brought to resumed;
 * prints the texts the screen shows and writes a PNG of the window to target/main-screen.png.
 * Not a test: `mvn test` does not pick it up (its name has no Test), `-Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        firstNativeDecode()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Null, and so a failure here, when the manifest declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("${launcher.simpleName} is ${if (activity.isFinishing) "finishing" else "resumed"}; it shows:")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative to the JVM's working directory; outputStream does not create a missing target
        // folder.
        val png = File("target/main-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window written to ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE is skipped with its whole subtree, so texts under a hidden
        // parent never print.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
            println("  ${view.javaClass.simpleName}: ${view.text.ifEmpty { "(hint) " + view.hint }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
