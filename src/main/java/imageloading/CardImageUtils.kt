/*
 * Creates fresh PNG file paths in the app's external "pict" and "tmp" directories and loads image
 * files into ImageViews. Both display methods compare the view's R.id.image_file_tag with the file
 * they loaded. A view that has since been given another file is therefore left alone.
 * displayFileWhenReady decodes on Dispatchers.Default and applies the result on the main thread,
 * waiting for layout if the view has no size yet. displayBitmapWhenReady relies on the record's
 * loadBitmap callback instead. Callers must tag the view with a File beforehand, or the checks
 * throw AssertionError.
 */
package imageloading

import android.content.Context
import android.graphics.BitmapFactory
import android.view.ViewTreeObserver
import android.widget.ImageView
import model.CardRecord
import com.valsara.cardwallet.R
import com.valsara.cardwallet.application.AppApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.lang.ref.WeakReference
import java.util.Random

object CardImageUtils {

    /**
     * One shared generator supplies the random numbers in every generated file name.
     */
    private val random = Random()

    /**
     * Keeps drawing names until one does not exist; it returns only a path and does not create the
     * file.
     */
    private fun uniqueFile(parent: File): File {
        while (true) {
            val f = File(parent, "Logo" + Math.abs(random.nextInt()) + ".png")

            if (!f.exists()) {
                return f
            }
        }
    }

    private fun pictDirectory(context: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, which is turned
        // into an AssertionError.
        return context.getExternalFilesDir("pict") ?: throw AssertionError("pict directory is null")
    }

    private fun tmpDirectory(): File {
        // Uses the application context, so no caller context is needed for temporary files.
        return AppApplication.getAppContext().getExternalFilesDir("tmp")
            ?: throw AssertionError("tmp directory is null")
    }

    fun newPictFile(context: Context): File = uniqueFile(pictDirectory(context))

    fun newTmpFile(): File = uniqueFile(tmpDirectory())

    suspend fun displayFileWhenReady(file: File, view: ImageView) {
        val ref = WeakReference(view)

        coroutineScope {
            launch(Dispatchers.Default) {
                // Out-of-memory is caught and treated like an undecodable file; a null bitmap
                // clears the view's image when applied.
                val bitmapOrNull = try {
                    BitmapFactory.decodeFile(file.absolutePath)
                } catch (e: OutOfMemoryError) {
                    null
                }

                withContext(Dispatchers.Main) {
                    // If the view was collected while decoding, there is nothing to update.
                    val imageView = ref.get() ?: return@withContext

                    // The tag must already hold a File; anything else is treated as a programming
                    // error.
                    val currentFile = imageView.getTag(R.id.image_file_tag) as? File ?: throw AssertionError("BUG: View tag is not a File")

                    // Skip if the view now shows another file
                    if (currentFile != file)
                        return@withContext

                    if (imageView.width > 0 && imageView.height > 0) {
                        imageView.setImageBitmap(bitmapOrNull)
                    } else {
                        // With no size yet, the bitmap is applied at the next layout, after
                        // checking the tag again, since it may have changed meanwhile.
                        imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                imageView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                                val taggedFile = imageView.getTag(R.id.image_file_tag) as? File ?: throw AssertionError("BUG: View tag is not a File")

                                if (taggedFile == file)
                                    imageView.setImageBitmap(bitmapOrNull)
                            }
                        })
                    }
                }
            }
        }
    }

    suspend fun displayBitmapWhenReady(record: CardRecord, view: ImageView) {
        val ref = WeakReference(view)

        // The callback repeats the weak-reference and tag checks, so a stale result never replaces
        // another record's image.
        record.loadBitmap { bitmap ->
            val imageView = ref.get() ?: return@loadBitmap
            val currentFile = imageView.getTag(R.id.image_file_tag) as? File ?: throw AssertionError("BUG: View tag is not a File")

            // Skip if the view now shows another record's file
            if (currentFile != record.file)
                return@loadBitmap

            imageView.setImageBitmap(bitmap)
        }
    }
}
