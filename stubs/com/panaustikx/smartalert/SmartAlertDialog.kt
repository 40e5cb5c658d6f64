// A small working stand-in for the outside dialog library com.panaustikx.smartalert (not served here): one dialog on the platform's AlertDialog.
package com.panaustikx.smartalert

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Collects a title, message, image or view and up to three buttons, then shows them in an AlertDialog.
 * A button's listener gets this dialog and returns whether the dialog closes (no listener: it closes).
 * [trackActivity] and [startColorAnimation] are the library's animation options: the stand-in does not animate.
 */
class SmartAlertDialog @JvmOverloads constructor(
    private val context: Context,
    private val type: AlertType = AlertType.Normal,
    trackActivity: Boolean = false,
    private val cancelable: Boolean = false,
    startColorAnimation: Boolean = false
) {
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var image = 0
    private var customView: View? = null
    private val buttons = LinkedHashMap<Int, Pair<CharSequence, ((SmartAlertDialog) -> Boolean)?>>()
    private var autoDismissMillis = 0L
    private var onDismiss: ((SmartAlertDialog) -> Unit)? = null
    private var dialog: AlertDialog? = null

    fun setTitle(@StringRes title: Int): SmartAlertDialog = setTitle(context.getText(title))
    fun setTitle(title: CharSequence?): SmartAlertDialog = apply { this.title = title }

    fun setMessage(@StringRes message: Int): SmartAlertDialog = setMessage(context.getText(message))
    fun setMessage(message: CharSequence?): SmartAlertDialog = apply { this.message = message }

    fun withImage(@DrawableRes image: Int): SmartAlertDialog = apply { this.image = image }
    fun setCustomView(view: View): SmartAlertDialog = apply { customView = view }

    @JvmOverloads
    fun setPositiveButton(@StringRes text: Int, listener: ((SmartAlertDialog) -> Boolean)? = null): SmartAlertDialog =
        setPositiveButton(context.getText(text), listener)
    @JvmOverloads
    fun setPositiveButton(text: CharSequence, listener: ((SmartAlertDialog) -> Boolean)? = null): SmartAlertDialog =
        button(DialogInterface.BUTTON_POSITIVE, text, listener)
    @JvmOverloads
    fun setNegativeButton(@StringRes text: Int, listener: ((SmartAlertDialog) -> Boolean)? = null): SmartAlertDialog =
        button(DialogInterface.BUTTON_NEGATIVE, context.getText(text), listener)
    /** The extra (neutral) button. */
    fun addButton(@StringRes text: Int, listener: (SmartAlertDialog) -> Boolean): SmartAlertDialog =
        button(DialogInterface.BUTTON_NEUTRAL, context.getText(text), listener)
    /** A negative button that cancels the dialog. */
    fun addCancelButton(@StringRes text: Int): SmartAlertDialog =
        button(DialogInterface.BUTTON_NEGATIVE, context.getText(text)) { it.cancel(); false }

    private fun button(which: Int, text: CharSequence, listener: ((SmartAlertDialog) -> Boolean)?) =
        apply { buttons[which] = Pair(text, listener) }

    /** Closes the shown dialog by itself after [millis] ms. */
    fun setAutoDismiss(millis: Long): SmartAlertDialog = apply { autoDismissMillis = millis }
    /** Called however the dialog closes. */
    fun setOnDismiss(callback: (SmartAlertDialog) -> Unit): SmartAlertDialog = apply { onDismiss = callback }

    fun show() {
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
        val icon = if (image != 0) image else when (type) {
            AlertType.Success -> android.R.drawable.ic_dialog_info
            AlertType.Warning, AlertType.Error -> android.R.drawable.ic_dialog_alert
            else -> 0
        }
        if (icon != 0) builder.setIcon(icon)
        val view = customView ?: if (type == AlertType.Progress) ProgressBar(context) else null
        if (view != null) builder.setView(view)
        for ((which, button) in buttons) {
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> builder.setPositiveButton(button.first, null)
                DialogInterface.BUTTON_NEGATIVE -> builder.setNegativeButton(button.first, null)
                else -> builder.setNeutralButton(button.first, null)
            }
        }
        val shown = builder.create()
        dialog = shown
        shown.setOnDismissListener { onDismiss?.invoke(this) }
        shown.show()
        // Set after show(), so that a listener returning false keeps the dialog open.
        for ((which, button) in buttons) {
            shown.getButton(which).setOnClickListener {
                if (button.second?.invoke(this) != false) shown.dismiss()
            }
        }
        if (autoDismissMillis > 0) {
            Handler(Looper.getMainLooper()).postDelayed({ if (shown.isShowing) shown.dismiss() }, autoDismissMillis)
        }
    }

    /** Shows the dialog and returns it, to be closed later with [cancel]. */
    fun display(): SmartAlertDialog = apply { show() }

    fun cancel() {
        dialog?.cancel()
    }
}
