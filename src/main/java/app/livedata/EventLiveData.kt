/*
 * Wraps every observer in a Skipping that remembers how many values had been set when it was
 * created and forwards a value only once that count has moved.
 */
package app.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * An event stream: every current observer gets each value set, an observer registered later
 * gets none of the values set before it.
 */
open class EventLiveData<T> : MutableLiveData<T>() {
    private var count = 0
    private val wrappers = HashMap<Observer<in T>, Observer<T>>()

    init {
        // Registered first, so it counts each value before any other observer is called.
        super.observeForever { count++ }
    }

    private inner class Skipping(val target: Observer<in T>) : Observer<T> {
        /**
         * With two values set, seen is 2; the latest value LiveData redelivers on attach leaves
         * count at 2 and is dropped, and the third setValue makes it 3 and is forwarded.
         */
        private val seen = count
        override fun onChanged(value: T) {
            if (count != seen) target.onChanged(value)
        }
    }

    private fun wrap(observer: Observer<in T>): Observer<T> =
        wrappers.getOrPut(observer) { Skipping(observer) }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, wrap(observer))
    }

    override fun observeForever(observer: Observer<in T>) {
        super.observeForever(wrap(observer))
    }

    override fun removeObserver(observer: Observer<in T>) {
        // A Skipping passed in directly is matched by its target, so its map entry goes too.
        val wrapper = wrappers.remove(observer)
        if (wrapper != null) {
            super.removeObserver(wrapper)
        } else {
            (observer as? EventLiveData<*>.Skipping)?.let { wrappers.remove(it.target) }
            super.removeObserver(observer)
        }
    }
}
