/*
 * Holds one card's fields, orders cards by title then number, and loads the card's image file
 * through a soft-reference bitmap cache. Setting filePath swaps the file and empties the cache, so
 * the next loadBitmap decodes again.
 */
package model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.lang.ref.SoftReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CardRecord(
    var id: Int
) : Comparable<CardRecord> {
    var sortIndex: Int = 0
    var format: String
    var title: String
    var number: String
    var validity: Long = -1
    var file: File? = null
        private set
    var owner: String
    /**
     * A soft reference can be cleared under memory pressure; get() then returns null and
     * loadBitmap decodes the file again.
     */
    private var bitmapCache: SoftReference<Bitmap> = SoftReference(null)

    init {
        this.format = ""
        this.title = ""
        this.number = ""
        this.owner = ""
    }

    override fun compareTo(other: CardRecord): Int {
        var compare: Int = this.title.compareTo(other.title)
        // Numbers compare as strings, so for equal titles "100" sorts before "12".
        if (compare == 0) compare = number.compareTo(other.number)
        return compare
    }

    // Uses the cached bitmap if still alive, otherwise decodes the file and delivers the result on the main thread.
    suspend fun loadBitmap(callback: (Bitmap?) -> Unit) {
        if (file == null) {
            callback(null)
            return
        }
        val cacheBitmap = bitmapCache.get()
        if (cacheBitmap != null) {
            callback(cacheBitmap)
            return
        }
        // coroutineScope makes loadBitmap return only after the launched decode and its callback
        // have finished.
        coroutineScope {
            launch {
                val filePath = file?.absolutePath ?: return@launch
                var bitmap: Bitmap? = null
                // An OutOfMemoryError leaves bitmap null, so the callback gets null and nothing is
                // cached.
                try {
                    bitmap = BitmapFactory.decodeFile(filePath)
                } catch (_: OutOfMemoryError) {
                }
                withContext(Dispatchers.Main) {
                    if (bitmap != null) {
                        bitmapCache = SoftReference(bitmap)
                    }
                    callback(bitmap)
                }
            }
        }
    }

    /** The logo file's path, "" when there is none; null or "" set no logo. */
    var filePath: String?
        get() {
            return if (file == null) "" else (file?.absolutePath ?: "")
        }
        set(path) {
            file = if ((path == null) || ("" == path)) null else File(path)
            // Dropping the cache keeps the previous file's bitmap from being returned for the new
            // path.
            bitmapCache = SoftReference(null)
        }
}
