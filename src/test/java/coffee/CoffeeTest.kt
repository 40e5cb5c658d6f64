/*
 * Exercises the coffee-cup purchase: CoffeeCupManager's start check against owned purchases of
 * different ages, the cup's visibility on the main screen, and PurchaseVerifier against a key pair
 * and signature the test computes itself on secp256k1. It also runs BillingManager.purchaseItem
 * through a flow result set in advance. The billing client's owned purchases and flow result are
 * static settings, so each test sets what it needs and unpaid() resets them afterwards.
 */
package coffee

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Base64
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.billing.BillingManager
import app.billing.SkuType
import app.crypto.Database
import app.crypto.FieldElement
import app.crypto.Secp256k1Params
import app.scope.appScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.valsara.cardwallet.activity.MainActivity
import hash.Sha256Hasher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import support.PurchaseVerifier
import java.math.BigInteger
import testing.waitFor

/** The coffee purchase behind its key check: the billing stand-in is set by the tests' own calls. */
@RunWith(RobolectricTestRunner::class)
class CoffeeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val day = 24 * 60 * 60 * 1000L
    /**
     * CoffeeCupManager writes its state to these preferences. The defaults read in the asserts (9
     * and 0) tell an absent key from one that was written.
     */
    private val prefs get() = app.getSharedPreferences("com.valsara.inapp", Context.MODE_PRIVATE)

    @After
    fun unpaid() {
        BillingClient.setOwnedPurchases(emptyList())
        BillingClient.setFlowResult(1, null)
    }

    /**
     * Builds a Purchase from the JSON the billing library parses. The signature defaults to empty,
     * and only the purchase-flow test passes a real one.
     */
    private fun purchase(sku: String, time: Long, token: String = "token-$sku", signature: String = "") =
        Purchase("""{"productId":"$sku","purchaseToken":"$token","purchaseTime":$time,"acknowledged":true}""", signature)

    /**
     * Calls the Application constructor reflectively, so each call yields a new instance that runs
     * its own start check rather than going through get().
     */
    private fun <T> construct(type: Class<T>): T =
        type.getDeclaredConstructor(Application::class.java).apply { isAccessible = true }.newInstance(app)


    @Test
    fun coffeeRunOutIsConsumedAtStartAndARecentOneStaysActive() {
        // The purchase is 241 days old, old enough that the start check consumes it. That leaves
        // CoffeePref at -1 and the product no longer owned.
        BillingClient.setOwnedPurchases(listOf(purchase(CoffeeCupManager.skuSmall, System.currentTimeMillis() - 241 * day)))
        val expired = construct(CoffeeCupManager::class.java)
        waitFor("start check") { expired.isInitialized() }
        assertEquals(-1, prefs.getInt("CoffeePref", 9))
        assertFalse(runBlocking { BillingManager.get(app).isProductOwned(CoffeeCupManager.skuSmall, SkuType.PRODUCT) })

        BillingClient.setOwnedPurchases(listOf(purchase(CoffeeCupManager.skuMedium, System.currentTimeMillis() - 10 * day)))
        val active = construct(CoffeeCupManager::class.java)
        waitFor("start check") { active.isInitialized() }
        assertEquals(1, prefs.getInt("CoffeePref", 9))
        // A 10-day-old cup sets CoffeePref to 1. The stored DatePref lies more than 400 days past
        // now, so more than 410 days past the purchase.
        assertTrue(prefs.getLong("DatePref", 0) > System.currentTimeMillis() + 400 * day)
        assertFalse(runBlocking { active.canGiveACoffeeCupU() })
    }

    @Test
    fun shippedResourcesOfferNoCup() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("start check") { CoffeeCupManager.get(app).isInitialized() }
        assertFalse(runBlocking { CoffeeCupManager.get(app).canGiveACoffeeCupU() })
        assertEquals(View.GONE, activity.findViewById<View>(com.valsara.cardwallet.R.id.coffeeCup).visibility)
    }

    // A key pair of the test's own on secp256k1, and an ECDSA signature over SHA-256 made with it.
    private val secret = BigInteger("1234567890ABCDEF1234567890ABCDEF", 16)

    private fun times(k: BigInteger, point: Database): Database {
        var result = Database.INFINITY
        // Double-and-add from the top bit. For k = 5 (binary 101) the steps give 1·P, then 2·P,
        // then 4·P + P = 5·P.
        for (bit in k.bitLength() - 1 downTo 0) {
            result = result.doublePoint()
            if (k.testBit(bit)) result = result.add(point)
        }
        return result
    }

    /**
     * BigInteger.toByteArray can add a leading sign byte or come out shorter than 32. takeLast
     * drops the extra byte, and zeros are prepended to fill 32.
     */
    private fun bytes32(n: BigInteger) = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    private fun publicKey(): String {
        val q = times(secret, Secp256k1Params.INSTANCE.generator)
        val p = Secp256k1Params.INSTANCE.prime
        // The point keeps its y to itself: of the two roots of x³ + 7, the other one's point added to q is infinity.
        val root = q.x.toBigInteger().pow(3).add(BigInteger.valueOf(7)).mod(p).modPow(p.add(BigInteger.ONE).shiftRight(2), p)
        val y = if (Database(q.x, FieldElement(root)).add(q) === Database.INFINITY) p - root else root
        return Base64.encodeToString(byteArrayOf(4) + bytes32(q.x.toBigInteger()) + bytes32(y), Base64.NO_WRAP)
    }

    private fun sign(data: String): String {
        val n = Secp256k1Params.INSTANCE.order
        // z is the SHA-256 digest read as a positive number. The signature is r = (k·G).x mod n
        // and s = k⁻¹(z + r·secret) mod n, with r and s then written as 32 bytes each.
        val z = BigInteger(1, Sha256Hasher.INSTANCE.hash(data.toByteArray()))
        val k = BigInteger("FEDCBA9876543210", 16)
        val r = times(k, Secp256k1Params.INSTANCE.generator).x.toBigInteger().mod(n)
        val s = k.modInverse(n).multiply(z.add(r.multiply(secret))).mod(n)
        return Base64.encodeToString(bytes32(r) + bytes32(s), Base64.NO_WRAP)
    }

    @Test
    fun verifierAcceptsOwnSignatureAndRejectsChangedDataOrMalformedKey() {
        val key = publicKey()
        val signature = sign("purchase-token-1")
        // The same data verifies. Changed data, a string that is no key, and a signature of a few
        // bytes each make verify return false rather than throw.
        assertTrue(PurchaseVerifier.verify(key, "purchase-token-1", signature))
        assertFalse(PurchaseVerifier.verify(key, "purchase-token-2", signature))
        assertFalse(PurchaseVerifier.verify("not a key", "purchase-token-1", signature))
        assertFalse(PurchaseVerifier.verify(key, "purchase-token-1", "AAAA"))
    }

    @Test
    fun purchaseWithASucceedingFlowReturnsSuccess() {
        val manager = construct(BillingManager::class.java)
        Robolectric.buildActivity(Activity::class.java).setup()
        val sku = SkuDetails("""{"productId":"${CoffeeCupManager.skuLarge}","type":"inapp","title":"Large","price":"3 €"}""")
        // The flow will hand back a purchase whose signature is over its token, made with the key
        // passed to purchaseItem below.
        BillingClient.setFlowResult(0, listOf(purchase(CoffeeCupManager.skuLarge, System.currentTimeMillis(), "tok-9", sign("tok-9"))))
        val result = appScope.async { manager.purchaseItem(sku, publicKey()) }
        waitFor("purchase") { result.isCompleted }
        assertEquals(1, result.getCompleted())
    }
}
