/*
 * Finds a name to show for a document URI, and falls back when the provider can't answer.
 */
package impexp

import android.net.Uri
import android.provider.OpenableColumns
import com.valsara.cardwallet.application.AppApplication

/**
 * The name of a document shown to the user: the provider's display name, else its path.
 */
object FileNames {
    fun fileName(uri: Uri): String {
        try {
            AppApplication.getAppContext().contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    // A missing row or a null name falls through to the path.
                    if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
                }
        } catch (_: Exception) {
            // No provider or no such column: the URI's own path is shown instead.
        }
        // An opaque URI has no path, so its full text is shown.
        return uri.path ?: uri.toString()
    }
}
