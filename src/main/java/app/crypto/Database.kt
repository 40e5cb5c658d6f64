/*
 * Adds and doubles points of secp256k1 with the chord-and-tangent rules, working on FieldElement
 * values so every result is reduced modulo p.
 */
package app.crypto

import java.math.BigInteger

/**
 * A point of the secp256k1 curve y² = x³ + 7 (affine coordinates), or the point at infinity.
 */
class Database private constructor(
    private val px: FieldElement,
    private val py: FieldElement,
    private val isInfinity: Boolean
) {
    constructor(x: FieldElement, y: FieldElement) : this(x, y, false)

    /** The x coordinate; the point at infinity has none. */
    val x: FieldElement get() = if (isInfinity) throw ArithmeticException("point at infinity") else px

    fun isOnCurve(): Boolean = !isInfinity && py * py == px * px * px + Secp256k1Params.INSTANCE.b

    fun add(other: Database): Database {
        if (isInfinity) return other
        if (other.isInfinity) return this
        // Equal x means the same point, which doubles, or its mirror across the x axis, whose sum
        // is infinity.
        if (px == other.px) return if (py == other.py) doublePoint() else INFINITY
        return through((other.py - py) * (other.px - px).inverse(), other.px)
    }

    fun doublePoint(): Database {
        if (isInfinity || py.toBigInteger().signum() == 0) return INFINITY
        // Tangent slope 3x²/2y, the curve having no x term; a zero y gives a vertical tangent,
        // caught above.
        return through(FieldElement(THREE) * px * px * (py + py).inverse(), px)
    }

    // The third point on the line of the given slope through this point and the one at x2, mirrored.
    private fun through(slope: FieldElement, x2: FieldElement): Database {
        // For doubling x2 equals px, so x3 = slope² - 2x.
        val x3 = slope * slope - px - x2
        return Database(x3, slope * (px - x3) - py)
    }

    companion object {
        private val THREE = BigInteger.valueOf(3)

        val INFINITY = Database(FieldElement(BigInteger.ZERO), FieldElement(BigInteger.ZERO), true)
    }
}
