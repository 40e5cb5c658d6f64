/*
 * Decodes a 1×1 PNG from a temp file once on the calling thread and then deletes the file; the
 * decoded bitmap itself is not kept.
 */
package testing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Robolectric's native graphics look up their JNI classes on the first decode from a file, and two
 * threads doing that at once abort the JVM ("Class not found: java/nio/ShortBuffer"). One decode
 * here, on the calling thread, does it before the app's background decodes can race.
 */
fun firstNativeDecode() {
    val file = File.createTempFile("first", ".png")
    file.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    BitmapFactory.decodeFile(file.path)
    file.delete()
}
