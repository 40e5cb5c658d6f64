/*
 * Each property reads and writes the SavedStateHandle directly, so edits survive the process being
 * recreated and nothing is cached here. A missing key falls back to the matching field of a blank
 * Coupon.
 */
package viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.bdd.Coupon

/**
 * The coupon being edited, kept in the saved state under the keys EditCouponActivity writes.
 * A key without a value reads as the value of a new coupon for the card.
 */
class CouponViewModel(private val state: SavedStateHandle) : ViewModel() {
    /**
     * Read once at creation; later changes to these keys don't reach these fields.
     */
    val couponId: Int = state["CouponID"] ?: -1
    val cardId: Int = state["CardID"] ?: -1

    /**
     * Built once from cardId, only as a source of defaults; it is never stored.
     */
    private val blank = Coupon(-1, cardId)

    var cardNumber: String
        get() = state["CardNumber"] ?: blank.value
        set(value) { state["CardNumber"] = value }

    var cardType: String
        get() = state["CardType"] ?: blank.format
        set(value) { state["CardType"] = value }

    var amount: Double
        get() = state["CouponAmount"] ?: blank.amount
        set(value) { state["CouponAmount"] = value }

    var expiry: Long
        get() = state["ExpireDate"] ?: blank.validity
        set(value) { state["ExpireDate"] = value }

    var spent: Boolean
        get() = state["Spent"] ?: blank.used
        set(value) { state["Spent"] = value }

    var note: String
        get() = state["Note"] ?: blank.note
        set(value) { state["Note"] = value }
}
