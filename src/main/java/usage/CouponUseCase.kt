/*
 * Confirms a coupon's use with a warning dialog before acting on it.
 */
package usage

import android.content.Context
import app.bdd.Coupon
import com.panaustikx.smartalert.AlertType
import com.panaustikx.smartalert.SmartAlertDialog
import com.valsara.cardwallet.R

/**
 * Using a coupon: asks first, showing its code, and on yes hands the coupon to [callback].
 */
object CouponUseCase {
    fun use(context: Context, coupon: Coupon, callback: (Coupon) -> Unit) {
        // Only the positive button runs the callback; Cancel leaves the coupon untouched.
        SmartAlertDialog(context, AlertType.Warning, false, true)
            .setTitle(R.string.UseCoupon)
            .setMessage(context.getString(R.string.UseCouponMsg, coupon.value))
            .setPositiveButton(R.string.UseCouponButton) {
                callback(coupon)
                true
            }
            .addCancelButton(R.string.Cancel)
            .show()
    }
}
