/*
 * Holds the fixed values used by the signature code as static fields, all filled in one static
 * initializer: a prime, coefficient b wrapped as a FieldElement, a generator built from two
 * FieldElement coordinates, and the order.
 */
package app.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class Secp256k1Params {
    /**
     * INSTANCE is created before the static block runs, which is harmless because the constructor
     * reads no fields; the getters read the statics only when called.
     */
    public static final Secp256k1Params INSTANCE = new Secp256k1Params();

    private final static BigInteger prime;

    private final static FieldElement b;

    private final static FieldElement gX;

    private final static FieldElement gY;

    private final static Database generator;

    private final static BigInteger order;

    static {
        new SecureRandom();
        prime = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16);
        Object fieldCompanion = FieldElement.Companion;
        BigInteger seven = BigInteger.valueOf(7L);
        b = new FieldElement(seven);
        gX = new FieldElement(new BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16));
        gY = new FieldElement(new BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16));
        generator = new Database(gX, gY);
        order = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);
    }

    private Secp256k1Params() {
    }

    public final FieldElement getB() {
        return b;
    }

    public final Database getGenerator() {
        return generator;
    }

    public final BigInteger getOrder() {
        return order;
    }

    public final BigInteger getPrime() {
        return prime;
    }
}
