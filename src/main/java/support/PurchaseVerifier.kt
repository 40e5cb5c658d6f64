/*
 * Decodes the key and signature and checks their lengths before the verifier sees them. Malformed
 * input yields false rather than an exception.
 */
package support

import app.crypto.Database
import app.crypto.EcdsaSignature
import app.crypto.EcdsaVerifier
import app.crypto.FieldElement
import android.util.Base64
import hash.Sha256Hasher
import java.math.BigInteger

/**
 * Checks a purchase's signature: ECDSA on secp256k1 over the SHA-256 of the signed data.
 * The key is Base64 of the uncompressed point (0x04, x, y: 32 bytes each); the signature is Base64 of r and s
 * (32 bytes each, big-endian).
 */
object PurchaseVerifier {
    fun verify(key: String, data: String, signature: String): Boolean = try {
        val point = Base64.decode(key, Base64.DEFAULT)
        val sig = Base64.decode(signature, Base64.DEFAULT)
        // The && chain stops early, so a key of the wrong size or prefix never reaches number()
        // and its fixed offsets.
        point.size == 65 && point[0] == 4.toByte() && sig.size == 64 && EcdsaVerifier.INSTANCE.verify(
            Sha256Hasher.INSTANCE.hash(data.toByteArray()),
            EcdsaSignature(number(sig, 0), number(sig, 32)),
            Database(FieldElement(number(point, 1)), FieldElement(number(point, 33)))
        )
    } catch (exception: RuntimeException) {
        false
    }

    /**
     * Sign 1 reads the 32 bytes as unsigned, so a leading 0xFF byte still gives a positive number.
     */
    private fun number(bytes: ByteArray, from: Int) = BigInteger(1, bytes.copyOfRange(from, from + 32))
}
