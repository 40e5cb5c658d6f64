package app.livedata

import androidx.lifecycle.MutableLiveData

/**
 * A state: keeps its value and hands it to every observer, including one registered later.
 */
open class StateLiveData<T>(initial: T) : MutableLiveData<T>(initial)
