/*
 * Shows the app's about dialog, with the privacy policy reachable from it.
 */
package tools

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.valsara.cardwallet.R

/**
 * The about box: version, year, credits, and a button that opens the privacy policy.
 */
object AboutDialog {
    /**
     * Both ids are string resources; AboutText takes the version, the year and the credits text as
     * its format arguments, in that order.
     */
    fun show(activity: Activity, version: String, year: Int, @StringRes privacyUrlRes: Int, @StringRes creditsRes: Int) {
        // OK only closes the dialog; the neutral button hands the policy URL to any app that can
        // view it.
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(activity.getString(R.string.AboutText, version, year, activity.getString(creditsRes)))
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.PrivacyButton) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(privacyUrlRes))))
            }
            .show()
    }
}
