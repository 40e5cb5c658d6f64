/*
 * Plain mutable holder for one coupon; a new one starts unused, with empty code, format and note,
 * no expiry and a zero amount.
 */
package app.bdd

/**
 * A coupon of card [card]; a negative [id] means not stored yet.
 * [value] is the coupon code, [format] its bar-code format, [validity] the expiry in ms
 * (Long.MAX_VALUE = none).
 */
class Coupon(var id: Int, val card: Int) {
    var value: String = ""
    var format: String = ""
    var validity: Long = Long.MAX_VALUE
    var amount: Double = 0.0
    var used: Boolean = false
    var note: String = ""
}
