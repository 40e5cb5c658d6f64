/*
 * Adds an extension that reports every text change of an EditText as a String; Java code calls it
 * as TextWatcherBinder.bind.
 */
@file:JvmName("TextWatcherBinder")

package util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Calls [callback] with the field's whole text after every change.
 */
fun EditText.bind(callback: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // This also runs for edits made by code, so a callback that sets this field's text
            // triggers itself again.
            callback(s.toString())
        }
    })
}
