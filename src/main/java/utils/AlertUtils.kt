/*
 * Helpers for the privacy policy link.
 */
package utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.valsara.cardwallet.R

object AlertUtils {
    /** A privacy button is offered when a privacy policy URL is configured. */
    fun isPrivacyNeeded(context: Context): Boolean = context.getString(R.string.PrivacyURL).isNotEmpty()

    fun openUrl(context: Context, url: String) {
        // Opens the URL in whatever app handles ACTION_VIEW for it.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
