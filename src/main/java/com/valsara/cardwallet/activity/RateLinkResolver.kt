/*
 * Builds an ACTION_VIEW intent from the string resource id that link supplies; with no app to
 * handle it, startActivity throws ActivityNotFoundException.
 */
package com.valsara.cardwallet.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Opens the app's page in the store, to rate it.
 */
object RateLinkResolver {
    /** [link] gives the string resource holding the store link. */
    fun openStorePage(activity: Activity, link: () -> Int) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(link()))))
    }
}
