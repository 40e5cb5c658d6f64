/*
 * Singleton that returns the 32-byte SHA-256 digest of a byte array. Each hash call builds a fresh
 * MessageDigest, so calls share no digest state.
 */
package hash;

import kotlin.jvm.internal.Intrinsics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha256Hasher
{
    public static final Sha256Hasher INSTANCE;
    
    private Sha256Hasher() {
    }
    
    private final MessageDigest createDigest() {
        try {
            final MessageDigest instance = MessageDigest.getInstance("SHA-256");
            Intrinsics.checkNotNullExpressionValue(instance, "getInstance(\"SHA-256\")");
            return instance;
        }
        catch (final NoSuchAlgorithmException cause) {
            // Every Java platform must provide SHA-256, so this only converts the checked
            // exception into an unchecked one.
            throw new RuntimeException(cause);
        }
    }
    
    public final byte[] hash(final byte[] contents) {
        // A null array is rejected with an exception naming the contents parameter.
        Intrinsics.checkNotNullParameter(contents, "contents");
        final MessageDigest digest = this.createDigest();
        digest.update(contents);
        final byte[] hash = digest.digest();
        Intrinsics.checkNotNullExpressionValue(hash, "digest.digest()");
        return hash;
    }
    
    static {
        INSTANCE = new Sha256Hasher();
    }
}
