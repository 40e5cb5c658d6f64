/*
 * Every call builds a new formatter in the current locale, so callers never share one.
 */
package format

import java.text.DateFormat
import java.text.NumberFormat

/**
 * Formats of dates and coupon amounts shown to the user, in the default locale.
 */
object DateFormats {
    fun dateFormat(): DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

    fun shortDate(): DateFormat = DateFormat.getDateInstance(DateFormat.SHORT)

    /**
     * Always two decimals: 3.5 shows as 3.50, using the locale's decimal sign.
     */
    fun valueFormat(): NumberFormat = NumberFormat.getNumberInstance().apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }
}
