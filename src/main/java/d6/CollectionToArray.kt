/*
 * Copies a collection into an array as Collection.toArray does, but follows the iterator over the
 * reported size, so a size that disagrees with what the iterator yields still gives exactly the
 * elements iterated. Both functions share one fill-and-grow loop; the JvmName lets Java call them
 * as static methods of CollectionToArray.
 */
@file:JvmName("CollectionToArray")

package d6

import java.util.Arrays

/**
 * Shared result for collections without elements.
 */
private val EMPTY = arrayOfNulls<Any>(0)

/**
 * Copies the elements of [collection] into a new array, growing or trimming it
 * when the iterator yields a different number of elements than the reported size.
 * @param collection the collection to iterate over
 * @return an array of the elements in the collection
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    val expectedSize = collection.size
    // Empty collections share one zero-length array instead of allocating a new one.
    if (expectedSize == 0) return EMPTY
    val iterator = collection.iterator()
    // The reported size may be stale. An iterator with nothing to yield also gives the shared
    // empty array.
    if (!iterator.hasNext()) return EMPTY
    // Sized to the report; reported 4 with only two elements trims to length 2 once the iterator
    // stops.
    var result = arrayOfNulls<Any>(expectedSize)
    var size = 0
    while (true) {
        // Reported size 3 but five elements: the array fills at 3, grows to 10 ushr 1 = 5, takes
        // two more and is returned at length 5 with no trim.
        result[size++] = iterator.next()
        // The iterator has filled the array. Return if it is done, otherwise grow.
        if (size >= result.size) {
            if (!iterator.hasNext()) return result
            // Grows by about 1.5x: size 10 gives 31 ushr 1 = 15. ushr keeps the result
            // non-negative if size * 3 + 1 overflows.
            var newSize = (size * 3 + 1) ushr 1
            // Once growth no longer exceeds size, cap at Int.MAX_VALUE - 2, or fail when that cap
            // is already reached.
            if (newSize <= size) {
                if (size >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            // Fewer elements than reported, so trim to the exact count.
            return Arrays.copyOf(result, size)
        }
    }
}

/**
 * Copies the elements of [collection] into [target] when they fit, otherwise into a new
 * array of the same component type. A shorter result in [target] is terminated with null.
 * @param collection the collection to iterate over
 * @param target array to use for collecting the result
 * @return [target] or a new array holding the elements
 */
@Suppress("UNCHECKED_CAST")
fun toArray(collection: Collection<*>, target: Array<Any?>?): Array<Any?> {
    // A null target is rejected before any element is read.
    if (target == null) throw NullPointerException()
    val expectedSize = collection.size
    if (expectedSize == 0) {
        // A single null marks that no elements were written.
        if (target.isNotEmpty()) target[0] = null
        return target
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (target.isNotEmpty()) target[0] = null
        return target
    }
    // A long enough target is filled in place; target length 3 with five elements reported gets a
    // new array of length 5 instead.
    var result: Array<Any?> = if (expectedSize <= target.size) {
        target
    } else {
        // Creating the array by reflection keeps the runtime component type of target, so a String
        // array stays a String array.
        java.lang.reflect.Array.newInstance(target.javaClass.componentType, expectedSize) as Array<Any?>
    }
    var size = 0
    while (true) {
        result[size++] = iterator.next()
        if (size >= result.size) {
            if (!iterator.hasNext()) return result
            var newSize = (size * 3 + 1) ushr 1
            if (newSize <= size) {
                if (size >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            // After growth result is a new array, though target keeps the elements written before
            // it; target length 3 with four elements returns a copy of length 4 while target holds
            // the first three.
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            // When target is only partly filled, the null after the last element marks the end.
            // The rest of target is left as it was.
            if (result === target) {
                target[size] = null
                return target
            }
            // Here result is a new array, from growth or from a report larger than target, so it
            // is trimmed to the exact count.
            return Arrays.copyOf(result, size)
        }
    }
}
