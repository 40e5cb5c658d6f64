/*
 * Wraps the billing library's client in suspend functions for checking support, reading purchases
 * and SKU details, buying, and consuming items, and sends warnings through a LifecycleTracker. All
 * of these share one BillingClient that is reference-counted: each operation calls connectClient,
 * runs its query, then calls releaseClient in a finally block, and the connection ends when the
 * last user releases it. Construction starts a coroutine that connects once, caches whether
 * billing and subscriptions are available, and acknowledges past purchases that are not yet
 * acknowledged. Public support checks wait for that pass through waitForInit. A purchase parks its
 * SKU and payload in fields and polls purchaseResult until the listener callback
 * onPurchasesUpdated fills it in.
 */
package app.billing

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.panaustikx.smartalert.AlertType
import app.scope.appScope
import app.util.SingletonHolder
import com.valsara.cardwallet.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import support.LifecycleTracker
import support.PurchaseVerifier

/**
 * Acts as the PurchasesUpdatedListener of every client it builds, so results from the purchase
 * screen arrive in onPurchasesUpdated on this instance.
 */
class BillingManager private constructor(private val application: Application) : PurchasesUpdatedListener {

    /**
     * Cached from the client's isReady during the init pass; isConnected and product support
     * checks read this value, not the live client state.
     */
    @Volatile
    private var connected = false

    @Volatile
    private var subscriptionsSupported = false

    /**
     * Set at the end of the init coroutine whether connecting succeeded, failed or the queries
     * threw; waitForInit polls it.
     */
    private var initialized = false

    /**
     * Number of current users of the shared client. Example: two overlapping calls raise it to 1
     * and then 2, and only the second release (2 to 1 to 0) calls endConnection.
     */
    private var connectionCount = 0

    /**
     * True while the first caller's connection attempt is running; later callers spin on it before
     * they read client.
     */
    private var connecting = false

    private var client: BillingClient? = null

    private val lifecycleTracker = LifecycleTracker()

    /**
     * A non-null pendingSku blocks a second purchaseItem; onPurchasesUpdated clears both this
     * field and pendingPayload when it takes the result.
     */
    private var pendingSku: SkuDetails? = null

    private var pendingPayload: String? = null

    /**
     * Passes the result from onPurchasesUpdated to purchaseItem. It is 3 when idle and -1 for
     * failure or cancel. It is 1 for a completed or already-owned item. It is 2 when no matching
     * purchase came back or verification returned false.
     */
    private var purchaseResult = 3

    init {
        // Registered before connecting, so currentActivity can later find a foreground activity
        // for purchase flows.
        application.registerActivityLifecycleCallbacks(lifecycleTracker)
        appScope.launch {
            // Counts as one user of the client. The finally block releases it. If connecting
            // fails, the listener has already released it, so the else branch only marks init
            // done.
            val c = connectClient()
            if (c != null) {
                try {
                    connected = c.isReady
                    // Asks whether subscriptions are supported; response code 0 means OK in the
                    // billing library.
                    subscriptionsSupported = c.isFeatureSupported(
                        "subscriptions"
                    ).responseCode == 0
                    // Both purchase types are scanned, so leftover purchases are acknowledged
                    // without showing warnings.
                    if (connected || subscriptionsSupported) {
                        queryPurchases(c, SkuType.PRODUCT)
                        queryPurchases(c, SkuType.SUBSCRIPTION)
                    }
                } catch (exception: Exception) {
                } finally {
                    initialized = true
                    releaseClient()
                }
            } else {
                initialized = true
            }
        }
    }

    /**
     * Yields in a loop until the init pass finishes, so support checks never read the default
     * false flags too early.
     */
    private suspend fun waitForInit() {
        while (!initialized) {
            yield()
        }
    }

    /**
     * Only the call that raises connectionCount to 1 builds and connects a client. Later calls
     * wait until connecting clears and then return the current client, which is null if that
     * attempt failed. On failure the listener calls releaseClient itself, so a caller that got
     * null does not release.
     */
    private suspend fun connectClient(): BillingClient? {
        return if (++connectionCount <= 1) {
            connecting = true
            val c = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build()
            suspendCoroutine<BillingClient?> {
                // The state listener can fire more than once, for example a disconnect after
                // setup, and resuming a continuation twice throws.
                var resumed = false
                c.startConnection(
                    object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            if (billingResult.responseCode == 0) {
                                client = c
                                connecting = false
                                if (!resumed) {
                                    resumed = true
                                    it.resume(c)
                                }
                            } else {
                                connecting = false
                                // Drops this attempt's count; client is still unset here, so only
                                // the counter changes.
                                releaseClient()
                                if (!resumed) {
                                    resumed = true
                                    it.resume(null)
                                }
                            }
                        }

                        // A disconnect also drops one user count and, at zero, clears client, so
                        // the next caller reconnects from scratch.
                        override fun onBillingServiceDisconnected() {
                            connecting = false
                            releaseClient()
                            if (!resumed) {
                                resumed = true
                                it.resume(null)
                            }
                        }
                    }
                )
            }
        } else {
            while (connecting) {
                yield()
            }
            client
        }
    }

    private fun releaseClient() {
        // The connectionCount > 0 guard keeps the count from going negative.
        if (connectionCount > 0 && --connectionCount == 0) {
            val c = client
            if (c != null) {
                if (c.isReady) {
                    c.endConnection()
                }
                client = null
            }
        }
    }

    /**
     * Suspends until onPurchasesUpdated stores a code and returns it. It returns -1 when there is
     * no client, no foreground activity, a purchase already pending, or an exception.
     */
    suspend fun purchaseItem(sku: SkuDetails, payload: String?): Int {
        val c = connectClient() ?: return -1
        // The client taken above is released here because this return skips the try/finally below.
        val activity = currentActivity() ?: run {
            releaseClient()
            return -1
        }
        return try {
            // The fields are set before launchBillingFlow so that the listener can match the reply
            // to this SKU.
            if (pendingSku == null) {
                pendingSku = sku
                purchaseResult = -3
                pendingPayload = payload
                c.launchBillingFlow(
                    activity, BillingFlowParams.newBuilder().setSkuDetails(
                        sku
                    ).build()
                )
            } else {
                lifecycleTracker.report(
                    R.string.billing_client_categories_in_app_billing,
                    R.string.billing_client_texts_purchase_omission,
                    AlertType.Warning
                )
                // Returning inside try still runs finally, so the client count is released on this
                // path too.
                return -1
            }
            // -3 marks a purchase flow still waiting for onPurchasesUpdated
            while (purchaseResult == -3) {
                yield()
            }
            // Returns the stored code and resets the field to the idle value 3 for the next
            // purchase.
            purchaseResult.also { purchaseResult = 3 }
        } catch (exception: Exception) {
            -1
        } finally {
            releaseClient()
        }
    }

    /**
     * Takes the pending SKU and payload, turns the billing response into a purchaseResult code
     * that unblocks purchaseItem, and reports cancel, already-owned and other failures.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: List<Purchase>?) {
        // Updates that arrive with no live client or no pending purchase are ignored and leave
        // purchaseResult unchanged.
        val c = client ?: return
        val sku = pendingSku ?: return
        pendingSku = null
        val payload = pendingPayload
        pendingPayload = null
        var isSecure = false
        purchaseResult = if (billingResult.responseCode == 0 && purchaseList != null) {
            // Only the purchase whose skus contain the pending SKU counts; other purchases in the
            // list are not acknowledged here.
            val purchase = purchaseList.firstOrNull { sku.sku in it.skus }
            if (purchase == null) {
                isSecure = true
            } else if (payload != null) {
                // With a payload, the code becomes 2 when PurchaseVerifier.verify returns false;
                // with no payload, a found purchase always gives 1.
                isSecure = !PurchaseVerifier.verify(payload, purchase.purchaseToken, purchase.signature)
            }
            if (purchase != null) {
                // Any acknowledgement failure is reported later from its callback, separately from
                // the code set here.
                acknowledgePurchase(c, purchase, true)
            }
            if (isSecure) {
                2
            } else {
                1
            }
        } else if (billingResult.responseCode == 1) {
            lifecycleTracker.report(
                R.string.billing_response_categories_purchase,
                R.string.billing_response_texts_user_cancel,
                AlertType.Warning
            )
            -1
        } else if (billingResult.responseCode == 7) {
            // Response code 7 means the item is already owned. It is reported as a warning but
            // still yields 1.
            lifecycleTracker.report(
                R.string.billing_client_categories_product,
                R.string.billing_response_texts_product_owned,
                AlertType.Warning
            )
            1
        } else {
            lifecycleTracker.report(
                R.string.billing_response_categories_purchase,
                R.string.billing_response_texts_problem_purchase,
                AlertType.Error
            )
            -1
        }
    }

    /**
     * Acknowledges by purchase token without waiting for the result; failures are reported only
     * when warn is true, and the startup scan passes false.
     */
    private fun acknowledgePurchase(c: BillingClient, purchase: Purchase, warn: Boolean) {
        c.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(
                purchase.purchaseToken
            ).build()
        ) {
            if (it.responseCode != 0 && warn) {
                lifecycleTracker.report(
                    R.string.billing_client_categories_in_app_billing,
                    R.string.billing_client_texts_acknowledge_opportunity,
                    AlertType.Error
                )
            }
        }
    }

    private suspend fun queryPurchases(c: BillingClient, type: SkuType) {
        suspendCoroutine<Boolean> {
            c.queryPurchasesAsync(type.billingType) { billingResult, purchaseList ->
                if (billingResult.responseCode == 0) {
                    for (purchase in purchaseList) {
                        if (!purchase.isAcknowledged) {
                            // process unacknowledged item
                            acknowledgePurchase(c, purchase, false)
                        }
                    }
                }
                // Resumes on every response, so a failed query does not block the init pass.
                it.resume(true)
            }
        }
    }

    fun currentActivity(): Activity? = lifecycleTracker.currentActivity()

    /**
     * Unlike the other queries, this does not check isBillingSupported first; it only waits for
     * init.
     */
    suspend fun getPurchase(sku: String, type: SkuType): Purchase? {
        waitForInit()
        val c = connectClient() ?: return null
        return try {
            queryPurchase(c, sku, type)
        } catch (exception: Exception) {
            null
        } finally {
            releaseClient()
        }
    }

    suspend fun getSkuDetails(
        skuList: List<String>,
        type: SkuType,
        warn: Boolean
    ): List<SkuDetails> {
        if (!isBillingSupported(type)) {
            if (warn) {
                lifecycleTracker.report(
                    R.string.billing_client_categories_in_app_billing,
                    R.string.billing_client_texts_unsupported_feature,
                    AlertType.Error
                )
            }
            return emptyList()
        }
        val c = connectClient()?: return emptyList()
        return try {
            suspendCoroutine {
                c.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder().setSkusList(skuList).setType(type.billingType).build()
                ) { billingResult, skuDetailsList ->
                    val list = if (billingResult.responseCode == 0) {
                        // Keeps only the details whose SKU appears in skuList.
                        skuDetailsList!!.filter { it.sku in skuList }
                    } else  {
                        if (warn) {
                            lifecycleTracker.report(
                                R.string.billing_client_categories_in_app_billing,
                                R.string.billing_client_texts_service_disconnected,
                                AlertType.Warning
                            )
                        }
                        emptyList()
                    }
                    it.resume(list)
                }
            }
        } catch (exception: Exception) {
            emptyList()
        } finally {
            releaseClient()
        }
    }

    /**
     * Products need the first connection to have been ready; subscriptions need the feature check
     * to have passed.
     */
    suspend fun isBillingSupported(type: SkuType): Boolean {
        waitForInit()
        return when (type) {
            SkuType.PRODUCT -> isConnected()
            SkuType.SUBSCRIPTION -> isSubscriptionSupported()
        }
    }

    fun isConnected() = connected

    /**
     * Any failure, including an unsupported type or no client, yields false.
     */
    suspend fun isProductOwned(sku: String, type: SkuType): Boolean {
        if (!isBillingSupported(type)) {
            return false
        }
        val c = connectClient() ?: return false
        return try {
            queryPurchase(c, sku, type) != null
        } catch (exception: Exception) {
            false
        } finally {
            releaseClient()
        }
    }

    fun isSubscriptionSupported() = subscriptionsSupported

    /**
     * Returns true only when the consume response is OK. Code 8 (item not owned) returns false
     * silently. Other codes, an unsupported type or no matching purchase are reported as errors.
     */
    suspend fun consumeProduct(sku: String, type: SkuType): Boolean {
        if (!isBillingSupported(type)) {
            lifecycleTracker.report(
                R.string.billing_client_categories_in_app_billing,
                R.string.billing_client_texts_unsupported_feature,
                AlertType.Error
            )
            return false
        }
        val c = connectClient() ?: return false
        return try {
            val purchase = queryPurchase(c, sku, type)
            if (purchase == null) {
                lifecycleTracker.report(
                    R.string.billing_client_categories_product,
                    R.string.billing_client_texts_product_consumption,
                    AlertType.Error
                )
                // This return inside try still passes through finally, which releases the client.
                return false
            }
            suspendCoroutine {
                c.consumeAsync(
                    ConsumeParams.newBuilder().setPurchaseToken(
                        purchase.purchaseToken
                    ).build()
                )
                { billingResult, _ ->
                    it.resume(
                        when (billingResult.responseCode) {
                            0 -> true
                            8 -> false
                            else -> {
                                lifecycleTracker.report(
                                    R.string.billing_client_categories_in_app_billing,
                                    R.string.billing_client_texts_internal_error,
                                    AlertType.Error
                                )
                                false
                            }
                        })
                }
            }
        } catch (exception: Exception) {
            false
        } finally {
            releaseClient()
        }
    }

    /**
     * The constructor is private, so instances come from this SingletonHolder, which is built from
     * the Application.
     */
    companion object : SingletonHolder<BillingManager, Application>(::BillingManager) {
        /**
         * Returns the first purchase whose skus include sku, or null for a non-OK response or no
         * match. Connecting and releasing the client are left to the caller.
         */
        private suspend fun queryPurchase(c: BillingClient, sku: String, type: SkuType): Purchase? =
            suspendCoroutine {
                c.queryPurchasesAsync(type.billingType) { billingResult, purchaseList ->
                    it.resume(
                        if (billingResult.responseCode == 0) purchaseList.firstOrNull { it.skus.contains(sku) } else null
                    )
                }
            }
    }
}
