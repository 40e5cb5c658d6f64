/*
 * Holds a signature's r and s values, reports whether both lie strictly between zero and the order
 * from Secp256k1Params, and prints them as "[r, s]".
 */
package app.crypto;

import java.math.BigInteger;

public final class EcdsaSignature {
    private final BigInteger r;

    private final BigInteger s;

    public EcdsaSignature(BigInteger r, BigInteger s) {
        this.r = r;
        this.s = s;
    }

    public final BigInteger getR() {
        return this.r;
    }

    public final BigInteger getS() {
        return this.s;
    }

    /**
     * Both values must be in 1..order-1, so a value of zero or one equal to the order fails; for
     * example, s = 0 returns false.
     */
    public final boolean isInRange() {
        BigInteger zero = BigInteger.ZERO;
        if (this.r.compareTo(zero) > 0 && this.r.compareTo(Secp256k1Params.INSTANCE.getOrder()) < 0 && this.s.compareTo(zero) > 0 && this.s.compareTo(Secp256k1Params.INSTANCE.getOrder()) < 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "[" + this.r + ", " + this.s + "]";
    }
}
