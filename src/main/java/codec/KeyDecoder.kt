/*
 * Every call throws UnsupportedOperationException without reading its four arguments, so a caller
 * that does not catch it fails.
 */
package codec

/**
 * Would recover the app key from the KCoffee/RCoffee/SCoffee/MCoffee resources. It is no working decoder:
 * hidden keys are not decoded here, so it always refuses (the caller then takes no key and offers nothing).
 */
object KeyDecoder {
    fun decode(k: String, r: String, s: String, m: String): String =
        throw UnsupportedOperationException("no key decoder")
}
