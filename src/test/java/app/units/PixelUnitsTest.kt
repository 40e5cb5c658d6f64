/*
 * Pins the display to xhdpi so PixelUnits.toPixels can be checked against exact whole-pixel
 * results, zero included.
 */
package app.units

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class PixelUnitsTest {
    @Test
    fun dpBecomeWholePixelsOnTheDisplayDensity() {
        // xhdpi is 2 pixels a dp: 10.3 dp is 20.6 px, rounded to 21.
        assertEquals(21, PixelUnits.toPixels(10.3f))
        assertEquals(0, PixelUnits.toPixels(0f))
    }
}
