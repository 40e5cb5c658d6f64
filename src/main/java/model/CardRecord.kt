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
    private var cardType: Int
) : Comparable<CardRecord> {
    private var sortIndex: Int = 0
    private var issuer: String
    private var title: String
    private var number: String
    private var timestamp: Long = -1
    private var file: File? = null
    private var category: String
    private var bitmapCache: SoftReference<Bitmap> = SoftReference(null)

    init {
        this.issuer = ""
        this.title = ""
        this.number = ""
        this.category = ""
    }

    /**
     * Sorts by title, then by number; other fields are ignored.
     */
    override fun compareTo(other: CardRecord): Int {
        var compare: Int = this.title.compareTo(other.title)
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
            // A cache hit calls back at once on the caller's thread, not on Main.
            callback(cacheBitmap)
            return
        }
        // Decoding runs on the caller's dispatcher, and loadBitmap does not return until the
        // callback has run.
        coroutineScope {
            launch {
                // The file is read again because it can be replaced or cleared after the first
                // check; if it is null by now, the callback is never called.
                val filePath = file?.absolutePath ?: return@launch
                var bitmap: Bitmap? = null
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

    @JvmName("getIssuer")
    fun getIssuer(): String {
        return issuer
    }

    @JvmName("getCardType")
    fun getCardType(): Int {
        return cardType
    }

    @JvmName("getFile")
    fun getFile(): File? {
        return file
    }

    @JvmName("getFilePath")
    fun getFilePath(): String {
        return if (file == null) "" else (file?.absolutePath ?: "")
    }

    @JvmName("getTitle")
    fun getTitle(): String {
        return title
    }

    @JvmName("getCategory")
    fun getCategory(): String {
        return category
    }

    @JvmName("getTimestamp")
    fun getTimestamp(): Long {
        return timestamp
    }

    @JvmName("getNumber")
    fun getNumber(): String {
        return number
    }

    @JvmName("getSortIndex")
    fun getSortIndex(): Int {
        return sortIndex
    }

    @JvmName("setIssuer")
    fun setIssuer(issuer: String) {
        this.issuer = issuer
    }

    @JvmName("setCardType")
    fun setCardType(cardType: Int) {
        this.cardType = cardType
    }

    @JvmName("setFile")
    fun setFile(path: String?) {
        // An empty path counts as no file.
        file = if ((path == null) || ("" == path)) null else File(path)
        // Drop the cached bitmap so the old image is never returned for a new path.
        bitmapCache = SoftReference(null)
    }

    @JvmName("setTitle")
    fun setTitle(title: String) {
        this.title = title
    }

    @JvmName("setCategory")
    fun setCategory(category: String) {
        this.category = category
    }

    @JvmName("setTimestamp")
    fun setTimestamp(timestamp: Long) {
        this.timestamp = timestamp
    }

    @JvmName("setNumber")
    fun setNumber(number: String) {
        this.number = number
    }

    @JvmName("setSortIndex")
    fun setSortIndex(sortIndex: Int) {
        this.sortIndex = sortIndex
    }
}
