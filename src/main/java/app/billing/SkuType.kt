/*
 * Pairs each product kind with the type string passed to the billing client.
 */
package app.billing

/** The billing client's product types, with the type string it takes. */
enum class SkuType(val billingType: String) {
    PRODUCT("inapp"),
    SUBSCRIPTION("subs")
}
