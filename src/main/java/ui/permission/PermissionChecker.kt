/*
 * Stores one flag per permission name in a private preferences file, so a first request can be
 * told apart from a repeat.
 */
package ui.permission

import android.content.Context

/**
 * Remembers, across runs, which permissions were asked for once: after that, a refusal the
 * system no longer explains is final.
 */
object PermissionChecker {
    private const val PREFERENCES = "RequestedPermissions"

    /** Whether [permission] was asked for before. */
    fun wasRequested(context: Context, permission: String): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(permission, false)

    /** Marks [permission] as asked for. */
    fun markRequested(context: Context, permission: String) {
        // apply writes in the background, but wasRequested sees the flag at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply()
    }
}
