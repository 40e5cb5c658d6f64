package app.bdd

import android.content.Context
import app.coupon.CouponStore
import app.coupon.WalletStore
import com.valsara.cardwallet.R
import imageloading.CardImageUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.CardRecord

/**
 * The BDD stream format.
 *
 *  - Header byte: 1 = cards only, 2 = cards each followed by their coupons.
 *  - Then a 32-bit card count. Each card starts with the marker 0xFF, each coupon
 *    with 0xFE; any other marker fails the import.
 *  - Card body: sortIndex byte, UTF title/number/format/owner, 64-bit validity;
 *    then the image as a 32-bit length plus raw bytes, then a 32-bit coupon count
 *    and the coupons.
 *  - Coupon body: UTF value/format, float64 amount, 64-bit validity, byte used,
 *    UTF note.
 */
object BddIO {

    /* ---------------- reading ---------------- */

    private fun readCard(input: DataInputStream, context: Context): CardRecord? {
        if (input.read() != 0xFF) return null
        val card = CardRecord(-1)
        card.sortIndex = input.read()
        card.title = input.readUTF()
        card.number = input.readUTF()
        card.format = input.readUTF()
        card.owner = input.readUTF()
        card.validity = input.readLong()
        val length = input.readInt()
        if (length < 0) throw IOException("Bad image length")
        if (length == 0) return card
        val bytes = readImage(input, length) ?: return card
        val pict = CardImageUtils.newPictFile(context)
        return try {
            BufferedOutputStream(FileOutputStream(pict), DEFAULT_BUFFER_SIZE).use {
                it.write(bytes)
                it.flush()
                card.filePath = pict.absolutePath
            }
            card
        } catch (e: Exception) {
            card
        }
    }

    private fun readImage(input: DataInputStream, length: Int): ByteArray? {
        // The initial capacity is capped so a large declared length doesn't preallocate a huge
        // buffer.
        val buffer = ByteArrayOutputStream(minOf(length, DEFAULT_BUFFER_SIZE))
        val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
        var remaining = length
        while (remaining > 0) {
            // A single read may return fewer bytes than asked, so this loops until the declared
            // length is consumed. For example, 20000 bytes arrive as 8192, 8192 and 3616.
            val n = input.read(chunk, 0, minOf(remaining, chunk.size))
            // The stream ended inside the image. The caller keeps the card without a picture.
            if (n < 0) return null
            buffer.write(chunk, 0, n)
            remaining -= n
        }
        return buffer.toByteArray()
    }

    private fun readCoupon(input: DataInputStream, cardId: Int): Coupon? {
        if (input.read() != 0xFE) return null
        val coupon = Coupon(-1, cardId)
        coupon.value = input.readUTF()
        coupon.format = input.readUTF()
        coupon.amount = input.readDouble()
        coupon.validity = input.readLong()
        coupon.used = input.read() != 0
        coupon.note = input.readUTF()
        return coupon
    }

    /* ---------------- writing ---------------- */

    private fun writeCard(
        output: DataOutputStream,
        card: CardRecord,
        coupons: List<Coupon>,
    ) {
        output.write(0xFF)
        // Only the low 8 bits are written, so a sortIndex of 300 reads back as 44.
        output.write(card.sortIndex)
        output.writeUTF(card.title)
        output.writeUTF(card.number)
        output.writeUTF(card.format)
        output.writeUTF(card.owner)
        output.writeLong(card.validity)
        val bytes = card.file?.let { file ->
            try {
                FileInputStream(file).use { input ->
                    val length = file.length().toInt()
                    val data = ByteArray(length)
                    // A short single read drops the image. The length written below then always
                    // matches the bytes written, so the stream stays aligned.
                    if (input.read(data) == length) data else null
                }
            } catch (e: Exception) {
                null
            }
        }
        if (bytes == null) {
            // A zero length means no image. readCard returns right after reading it.
            output.writeInt(0)
        } else {
            output.writeInt(bytes.size)
            output.write(bytes)
        }
        // The coupon count is always written, matching header 2. Type 1 streams carry no count.
        output.writeInt(coupons.size)
        for (coupon in coupons) writeCoupon(output, coupon)
    }

    private fun writeCoupon(output: DataOutputStream, coupon: Coupon) {
        output.write(0xFE)
        output.writeUTF(coupon.value)
        output.writeUTF(coupon.format)
        output.writeDouble(coupon.amount)
        output.writeLong(coupon.validity)
        output.writeByte(if (coupon.used) 1 else 0)
        output.writeUTF(coupon.note)
    }

    /* ---------------- full stream operations ---------------- */

    /**
     * Exports every card with all of the coupons beneath it.
     *
     * @return null on success, otherwise a user-facing message (nothing to export)
     */
    suspend fun exportBddT(output: OutputStream, context: Context): String? {
        val model = CardModel.get(context)
        val cards = withContext(Dispatchers.Main) { model.allCards }
        if (cards.isEmpty()) {
            return context.getString(R.string.ExportNothing)
        }
        DataOutputStream(
            if (output is BufferedOutputStream) output else BufferedOutputStream(output, DEFAULT_BUFFER_SIZE)
        ).use { stream ->
            stream.write(2)
            stream.writeInt(cards.size)
            for (card in cards) {
                // The model is only touched on the main thread.
                val coupons = withContext(Dispatchers.Main) {
                    model.getRecordKeys(card.id).map { model.getRecord(it) }.filterNotNull()
                }
                writeCard(stream, card, coupons)
            }
            stream.flush()
        }
        return null
    }

    /**
     * Imports cards written by [exportBddT].
     * Cards already present (same number) and coupons already present (same value)
     * are not added again.
     *
     * @return null on success, otherwise a user-facing message (invalid file)
     */
    suspend fun importBddT(
        input: InputStream,
        context: Context,
        displayName: String,
    ): String? {
        val model = CardModel.get(context)
        DataInputStream(
            if (input is BufferedInputStream) input else BufferedInputStream(input, DEFAULT_BUFFER_SIZE)
        ).use { stream ->
            val type = stream.read()
            if (type !in 1..2) {
                // An unknown header, including -1 from an empty stream, gives a message. Later
                // format errors throw IOException instead.
                return String.format(context.getString(R.string.ImportInvalidFile), displayName)
            }
            val cardStore = WalletStore.get(context)
            val couponStore = CouponStore.get(context)
            val cardCount = stream.readInt()
            for (i in 0 until cardCount) {
                val card = readCard(stream, context)
                    ?: throw IOException("Bad card marker")
                // Cards are matched by number. A negative id means the card is absent.
                var cardId = cardStore.getIdByValue(card.number)
                if (cardId < 0) {
                    withContext(Dispatchers.Main) { model.updateCard(card) }
                    // Coupons are linked to the id read after updateCard has stored the new
                    // card.
                    cardId = card.id
                } else {
                    // the card already exists: the imported image is only kept
                    // when the existing card has none, otherwise it is discarded
                    val currentImage = card.file
                    if (currentImage != null) {
                        val existing = cardStore.getRecordById(cardId)
                        if (existing != null && existing.file == null) {
                            val id = cardId
                            withContext(Dispatchers.Main) {
                                val stored = model.getCardById(id)
                                    ?: throw IllegalArgumentException("Card not found")
                                stored.filePath = currentImage.absolutePath
                                model.updateCard(stored)
                            }
                        } else {
                            // The picture file readCard wrote is removed when it isn't attached,
                            // so no unused file is left behind.
                            currentImage.delete()
                        }
                    }
                }
                // Only type 2 streams have a coupon count after each card.
                if (type > 1) {
                    val couponCount = stream.readInt()
                    for (j in 0 until couponCount) {
                        // Every coupon is read even when it is skipped, so the stream position
                        // stays on the next marker.
                        val coupon = readCoupon(stream, cardId)
                            ?: throw IOException("Bad coupon marker")
                        // Duplicates are matched by value across all stored coupons, not per card.
                        if (couponStore.findIdByValue(coupon.value) < 0) {
                            withContext(Dispatchers.Main) { model.persistRecord(coupon) }
                        }
                    }
                }
            }
            // A negative card count skips the loop and still counts as success. Cards stored
            // before a mid-stream IOException stay stored.
            return null
        }
    }
}
