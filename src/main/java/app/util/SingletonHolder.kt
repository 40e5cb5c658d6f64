/*
 * Lazy single instance with double-checked locking; arguments of later calls are ignored.
 */
package app.util

/**
 * Holds one instance, made on first use from the argument of that first call.
 */
open class SingletonHolder<T, A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun get(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                // Dropping the creator frees whatever its lambda captured once the instance
                // exists.
                creator = null
            }
        }
    }
}
