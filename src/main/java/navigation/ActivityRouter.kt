/*
 * Chooses scanner activity classes by API level; the choice is made once, when the object loads.
 * Only permissionActivity returns the logo scanner. The other five entry points all return the
 * bar-code scanner, so changing barcodeScanner changes them together.
 */
package navigation

import android.app.Activity
import android.os.Build
import com.valsara.cardwallet.activity.scan.camerax.ScanBarcodeActivityX
import com.valsara.cardwallet.activity.scan.camerax.ScanLogoActivityX
import com.valsara.cardwallet.activity.scan.legacy.ScanBarcodeActivity
import com.valsara.cardwallet.activity.scan.legacy.ScanLogoActivity

/**
 * The scanner screens to start: the CameraX pair from API 21, the android.hardware.Camera pair below.
 */
object ActivityRouter {
    /**
     * Read once at class load, since the SDK level can't change while the process runs.
     */
    private val cameraX = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /** The bar-code scanner. */
    private fun barcodeScanner(): Class<out Activity> =
        if (cameraX) ScanBarcodeActivityX::class.java else ScanBarcodeActivity::class.java

    /** The logo scanner (camera permission round, gallery fallback). */
    @JvmStatic
    fun permissionActivity(): Class<out Activity> =
        if (cameraX) ScanLogoActivityX::class.java else ScanLogoActivity::class.java

    /**
     * Static for Java callers; returns the same class as scanActivity and the others below.
     */
    @JvmStatic
    fun searchActivity(): Class<out Activity> = barcodeScanner()

    @JvmStatic
    fun scanActivity(): Class<out Activity> = barcodeScanner()

    @JvmStatic
    fun scannerActivity(): Class<out Activity> = barcodeScanner()

    @JvmStatic
    fun couponScannerActivity(): Class<out Activity> = barcodeScanner()

    val couponAddActivity: Class<out Activity>
        get() = barcodeScanner()
}
