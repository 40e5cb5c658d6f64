/*
 * Wraps a BigInteger kept reduced modulo the secp256k1 prime, so every operator result is again in
 * 0..p-1.
 */
package app.crypto

import java.math.BigInteger

/**
 * An element of the prime field of secp256k1: arithmetic modulo p.
 */
class FieldElement(value: BigInteger) {
    /**
     * BigInteger.mod never returns a negative, so -1 is stored as p-1 and equals can compare
     * stored values directly.
     */
    private val value: BigInteger = value.mod(Secp256k1Params.INSTANCE.prime)

    operator fun plus(other: FieldElement) = FieldElement(value.add(other.value))

    operator fun minus(other: FieldElement) = FieldElement(value.subtract(other.value))

    operator fun times(other: FieldElement) = FieldElement(value.multiply(other.value))

    fun inverse() = FieldElement(value.modInverse(Secp256k1Params.INSTANCE.prime))

    fun toBigInteger(): BigInteger = value

    override fun equals(other: Any?) = other is FieldElement && other.value == value

    override fun hashCode() = value.hashCode()

    companion object
}
