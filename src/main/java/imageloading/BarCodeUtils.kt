/*
 * Encodes text as a bar code with ZXing and shows it in an ImageView. displayWhenReady waits until
 * the view has a nonzero size, either at once or after its next global layout. displayAsBitmap
 * then reads that size, encodes on Dispatchers.Default through createBitmap, and sets the result
 * on the main thread. createBitmap passes a UTF-8 character-set hint only when charsetFor finds a
 * character above 0xFF. parseFormat maps a type name to a BarcodeFormat, falling back to CODE_128,
 * and isTwoDimensional builds on it.
 */
package imageloading

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.scope.appScope
import java.lang.ref.WeakReference
import java.util.EnumMap
import java.util.Locale

object BarCodeUtils {

    private suspend fun displayAsBitmap(view: ImageView, contents: String,
                                        format: BarcodeFormat) {
        // Holding the view weakly lets it be collected while encoding runs; if it has gone, the
        // bitmap is dropped.
        val ref = WeakReference(view)
        // The size is read here, on the caller's thread, because the encoder is asked to fit
        // exactly these dimensions.
        val width = view.width
        val height = view.height

        // coroutineScope makes this suspend call return only after the launched encode and display
        // have finished.
        coroutineScope {
            launch(Dispatchers.Default) {
                // Any exception is logged and yields null, so the view keeps whatever image it
                // had.
                val bitmap = try {
                    createBitmap(contents, format, width, height)
                } catch (e: Exception) {
                    Log.e("BarCodeUtils", "Cannot create bitmap for bar code", e)
                    null
                }

                withContext(Dispatchers.Main) {
                    if (bitmap != null) {
                        ref.get()?.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    private fun createBitmap(contents: String, format: BarcodeFormat,
                             width: Int, height: Int): Bitmap? {
        val charset = charsetFor(contents)
        // With no charset the hints map is null and the writer uses its default encoding.
        val hints = charset?.let {
            val m = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            m[EncodeHintType.CHARACTER_SET] = it
            m
        }

        val encoder = MultiFormatWriter()
        // Only IllegalArgumentException is turned into null here; other exceptions reach the catch
        // in displayAsBitmap.
        val matrix = try {
            encoder.encode(contents, format, width, height, hints)
        } catch (e: IllegalArgumentException) {
            return null
        }

        // The pixel size comes from the matrix, which may differ from the requested width and
        // height.
        return matrix.let { bitMatrix ->
            val matrixWidth = bitMatrix.width
            val matrixHeight = bitMatrix.height
            val pixels = IntArray(matrixWidth * matrixHeight)

            for (y in 0 until matrixHeight) {
                // Pixels are stored row by row; with a matrix width of 200, cell (3, 2) goes to
                // index 403.
                val offset = y * matrixWidth

                for (x in 0 until matrixWidth) {
                    pixels[offset + x] = if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }

            Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight)
            }
        }
    }

    private fun charsetFor(contents: CharSequence): String? {
        for (e in contents) {
            // For example, "café" has no character above 0xFF and returns null, while "€" (0x20AC)
            // returns "UTF-8".
            if (e.toInt() > 0xFF) {
                return "UTF-8"
            }
        }

        return null
    }

    suspend fun displayWhenReady(view: ImageView, contents: String, format: BarcodeFormat) {
        // Both sides must be nonzero, otherwise encoding is deferred until layout gives the view a
        // size.
        if (view.width > 0 && view.height > 0) {
            displayAsBitmap(view, contents, format)
        } else {
            view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first so the bar code is rendered once, not on
                    // every later layout.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    appScope.launch {
                        displayAsBitmap(view, contents, format)
                    }
                }
            })
        }
    }

    fun parseFormat(type: String): BarcodeFormat {
        // Matching is case-insensitive through US upper-casing, so "qr_code" gives QR_CODE, and an
        // unrecognised name such as "bogus" gives CODE_128.
        return BarcodeFormat.values().firstOrNull { type.toUpperCase(Locale.US) == it.toString() } ?: BarcodeFormat.CODE_128
    }

    fun isTwoDimensional(type: String): Boolean {
        // Because unknown names parse to CODE_128, they always count as one-dimensional here.
        val format = parseFormat(type)
        return format == BarcodeFormat.MAXICODE ||
                format == BarcodeFormat.DATA_MATRIX ||
                format == BarcodeFormat.QR_CODE ||
                format == BarcodeFormat.AZTEC
    }
}
