/*
 * Adapts a plain Kotlin function to LiveData's Observer, one call per value.
 */
package app.observer

import androidx.lifecycle.Observer

/**
 * Hands each value observed to a callback.
 */
class CallbackObserver<T>(private val callback: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) = callback(value)
}
