/*
 * Checks an ECDSA signature over a hash against Q using the generator and order from
 * Secp256k1Params. verify rejects a Q that fails isOnCurve or a signature out of range. It then
 * scales the truncated hash and r by the inverse of s, combines them with multiplySum, and accepts
 * only when the result's x value mod the order equals r.
 */
package app.crypto;

import java.math.BigInteger;

public final class EcdsaVerifier {
    public static final EcdsaVerifier INSTANCE = new EcdsaVerifier();

    private EcdsaVerifier() {
    }

    // Keeps only the leftmost 256 bits of the hash
    private final BigInteger truncateHash(byte[] hash) {
        // A 64-byte hash has 512 bits and is shifted right by 256; a hash of 32 bytes or fewer is
        // used whole, and an empty one becomes zero.
        int messageBitLength = hash.length * 8;
        BigInteger z = new BigInteger(1, hash);

        if (256 < messageBitLength) {
            z = z.shiftRight(messageBitLength - 256);
        }

        return z;
    }

    // Computes k*G + u*Q in a single double-and-add pass
    private final Database multiplySum(BigInteger k, Database Q, BigInteger u) {
        int maxBits = Math.max(k.bitLength(), u.bitLength());
        Database result;
        Database GplusQ = Secp256k1Params.INSTANCE.getGenerator().add(Q);

        // Worked example with k=5 and u=3 (bits 101 and 011): the result is G, then 2G+Q, then
        // 4G+2Q plus G+Q, giving 5G+3Q.
        for (result = Database.Companion.getINFINITY(); maxBits-- > 0; ) {
            result = result.doublePoint();
            boolean kBit = k.testBit(maxBits);
            boolean uBit = u.testBit(maxBits);
            if (kBit) {
                result = uBit ? result.add(GplusQ) : result.add(Secp256k1Params.INSTANCE.getGenerator());
            } else if (uBit) {
                result = result.add(Q);
            }
        }

        return result;
    }

    public final boolean verify(byte[] hash,
                                EcdsaSignature signature,
                                Database Q) {
        if (!Q.isOnCurve()) {
            return false;
        } else if (!signature.isInRange()) {
            return false;
        } else {
            BigInteger z = this.truncateHash(hash);
            BigInteger sInv = signature.getS().modInverse(Secp256k1Params.INSTANCE.getOrder());
            BigInteger u1 = z.multiply(sInv).mod(Secp256k1Params.INSTANCE.getOrder());
            BigInteger u2 = signature.getR().multiply(sInv).mod(Secp256k1Params.INSTANCE.getOrder());
            BigInteger rPrime = this.multiplySum(u1, Q, u2).getX().toBigInteger().mod(Secp256k1Params.INSTANCE.getOrder());
            return signature.getR().equals(rPrime);
        }
    }
}
