/*
 * Sells time-limited coffee in-app products and records in shared preferences which one is active
 * and when it runs out. The init coroutine checks whether the trial and coffee products are owned,
 * consumes a coffee whose period has passed, and then loads the billing key, either as plain text
 * or by decoding four resources; it sets initialized only after that. canGiveACoffeeCupU waits on
 * that flag, and giveCoffeeU uses it to decide whether to show the purchase dialog, whose buttons
 * call buyCoffee. The companion's SKU strings must be assigned before the instance is first
 * obtained, because init and skuIds read them.
 */
package coffee

import com.panaustikx.smartalert.SmartAlertDialog
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.billing.BillingManager
import app.billing.SkuType as ProductType
import codec.KeyDecoder
import com.android.billingclient.api.SkuDetails
import com.valsara.cardwallet.R
import com.panaustikx.smartalert.AlertType
import databinding.ActivityCoffeeBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import app.scope.appScope
import app.util.SingletonHolder
import utils.AlertUtils

/**
 * The constructor is private, so callers get the shared instance through the companion's
 * SingletonHolder, which passes in the Application.
 */
class CoffeeCupManager private constructor(application: Application) {

    companion object : SingletonHolder<CoffeeCupManager, Application>(::CoffeeCupManager) {
        /**
         * Run lengths in milliseconds, indexed by coffee flag 0, 1 and 2, for 240, 480 and 720
         * days. For the small one, 240*24*60*60 gives 20,736,000, which fits in an Int, and the
         * 1000L factor widens it to 20,736,000,000 as a Long.
         */
        private val purchaseDurations = arrayOf(
            240 * 24 * 60 * 60 * 1000L,
            480 * 24 * 60 * 60 * 1000L,
            720 * 24 * 60 * 60 * 1000L
        )
        
        /**
         * Lazy reads the three SKU strings on first access and keeps them, so later assignments to
         * skuSmall, skuMedium or skuLarge are not seen here. The order matches flags 0 to 2.
         */
        private val skuIds by lazy { arrayOf(skuSmall, skuMedium, skuLarge) }
        
        var skuSmall: String = ""
            
        var skuMedium: String = ""
            
        var skuLarge: String = ""
            
        /**
         * If this product is owned, init records it in FreeAdPref and no coffee is offered.
         */
        var skuTrial: String = ""
    }
    
    private val billingManager: BillingManager = BillingManager.get(application)
    private val prefs: SharedPreferences =
        application.getSharedPreferences("com.valsara.inapp", Context.MODE_PRIVATE)
    private lateinit var appKeyBase64: String
    /**
     * Set to true at the end of each init path, and waitForInit polls it. Until then, appKeyBase64
     * is not assigned.
     */
    private var initialized = false
    /**
     * True while a buyCoffee launch is waiting on the billing response, so giveCoffeeU returns
     * without showing a second dialog.
     */
    private var purchaseInProgress = false
    
    private fun getDatePref(): Long = prefs.getLong("DatePref", 0)
    /**
     * -1 means no coffee is active. Values 0 to 2 index both skuIds and purchaseDurations.
     */
    private fun getCoffeePref(): Int = prefs.getInt("CoffeePref", -1)
    private fun getFreeAdPref(): Boolean = prefs.getBoolean("FreeAdPref", false)
    
    private fun setDatePref(value: Long) {
        prefs.edit().putLong("DatePref", value).apply()
    }
    
    private fun setCoffeePref(value: Int) {
        // Any value outside -1..2 throws IllegalArgumentException before anything is written.
        require(value in -1..2) { "Failed requirement." }
        prefs.edit().putInt("CoffeePref", value).apply()
    }
    
    private fun setFreeAdPref(value: Boolean) {
        prefs.edit().putBoolean("FreeAdPref", value).apply()
    }
    
    init {
        appScope.launch {
            var hasFreeAd = false
            var coffeeFlag = -1
            var loadedKey = ""
            
            // Check if trial SKU is owned
            hasFreeAd = billingManager.isProductOwned(skuTrial, ProductType.PRODUCT)
            
            setFreeAdPref(hasFreeAd)
            
            // The trial owner's path leaves the key empty, so canGiveACoffeeCupU returns false.
            if (hasFreeAd) {
                // User has a trial subscription/product, don't give coffees
                setCoffeePref(-1)
                appKeyBase64 = loadedKey
                initialized = true
                return@launch
            }
            
            // Check for coffee purchases
            when {
                // The when branch takes the first owned product in the order small, medium, large,
                // so if several are owned only the smallest is recorded.
                billingManager.isProductOwned(skuSmall, ProductType.PRODUCT) -> coffeeFlag = 0
                billingManager.isProductOwned(skuMedium, ProductType.PRODUCT) -> coffeeFlag = 1
                billingManager.isProductOwned(skuLarge, ProductType.PRODUCT) -> coffeeFlag = 2
            }
            
            setCoffeePref(coffeeFlag)
            
            if (coffeeFlag != -1) {
                // Set the date when the coffee will run out
                val purchase = billingManager.getPurchase(skuIds[coffeeFlag], ProductType.PRODUCT)
                if (purchase != null) {
                    // The expiry is counted from the original purchase time. For example, a small
                    // coffee bought at time T expires at T + 20,736,000,000 ms.
                    setDatePref(purchase.purchaseTime + purchaseDurations[getCoffeePref()])
                }
                // If no purchase was returned, the stored date is used. Its default of 0 counts as
                // expired, so resetItem is called.
                if (System.currentTimeMillis() > getDatePref()) {
                    // Coffee has run out, consume the item
                    resetItem()
                }
            }
            
            // The flag is read again because resetItem clears it only when the consume call
            // succeeds. If consuming fails, the coffee stays marked as active.
            if (getCoffeePref() != -1) {
                // A coffee is still active, so no key is loaded
                appKeyBase64 = loadedKey
                initialized = true
                return@launch
            }
            
            // Check if we have a static key or need to load encrypted keys
            val res = application.resources
            val appKeyBase64Value = res.getString(R.string.AppKeyBase64)
            // A plain key from resources is used unless the resource still holds the ToBeDefine
            // placeholder.
            if (appKeyBase64Value != "ToBeDefine") {
                loadedKey = appKeyBase64Value
                appKeyBase64 = loadedKey
                initialized = true
                return@launch
            }
            
            // Load encrypted keys
            loadedKey = withContext(Dispatchers.Default) {
                val kCoffee = res.getString(R.string.KCoffee)
                if (kCoffee == "ToBeDefine") throw IllegalArgumentException("Missing KCoffee")
                val rCoffee = res.getString(R.string.RCoffee)
                if (rCoffee == "ToBeDefine") throw IllegalArgumentException("Missing RCoffee")
                val sCoffee = res.getString(R.string.SCoffee)
                if (sCoffee == "ToBeDefine") throw IllegalArgumentException("Missing SCoffee")
                val mCoffee = res.getString(R.string.MCoffee)
                if (mCoffee == "ToBeDefine") throw IllegalArgumentException("Missing MCoffee")
                
                try {
                    KeyDecoder.decode(kCoffee, rCoffee, sCoffee, mCoffee)
                } catch (e: Exception) {
                    ""
                }
            }
            appKeyBase64 = loadedKey
            initialized = true
        }
    }
    
    fun isInitialized(): Boolean = initialized
    
    private fun buyCoffee(skuDetail: SkuDetails, coffeeFlag: Int) {
        purchaseInProgress = true
        appScope.launch {
            // Product IDs beginning with android.test are bought without a key.
            val key = if (!skuDetail.sku.startsWith("android.test")) appKeyBase64 else null
            val response = billingManager.purchaseItem(skuDetail, key)
            
            // The flag is cleared before the response is checked, so a failed purchase does not
            // block later offers.
            purchaseInProgress = false
            
            // Only responses 1 and 2 are recorded. Here the expiry is counted from the current
            // time, unlike init, which counts from purchaseTime.
            if (response == 1 || response == 2) {
                setCoffeePref(coffeeFlag)
                setDatePref(System.currentTimeMillis() + purchaseDurations[coffeeFlag])
                
                // With no current activity the thank-you dialog is skipped, but the preferences
                // have already been saved.
                val activity = billingManager.currentActivity() ?: return@launch
                
                val alertDialog = SmartAlertDialog(
                    context = activity,
                    type = AlertType.Success,
                    trackActivity = true,
                    cancelable = true,
                    startColorAnimation = false
                ).setTitle(R.string.coffee_thanks_title)
                    .setMessage(R.string.coffee_thanks_message)
                    .setPositiveButton(R.string.coffee_ok)
                
                alertDialog.show()
            }
        }
    }
    
    suspend fun giveCoffeeU(activity: AppCompatActivity) {
        if (purchaseInProgress) return
        
        if (!canGiveACoffeeCupU()) return
        
        val skuDetails = billingManager.getSkuDetails(listOf(skuSmall, skuMedium, skuLarge), ProductType.PRODUCT, false)
        // Unless exactly three product details come back, no dialog is shown.
        if (skuDetails.size != 3) return
        
        val binding = ActivityCoffeeBinding.inflate(activity.layoutInflater)
        var hasButtons = false
        
        skuDetails.forEach { sku ->
            when (sku.sku) {
                skuSmall -> {
                    binding.smallButton.visibility = View.VISIBLE
                    // Each button shows the product title and its price on two lines.
                    binding.smallButton.text = String.format("%s\n%s", sku.title, sku.price)
                    hasButtons = true
                }
                skuMedium -> {
                    binding.mediumButton.visibility = View.VISIBLE
                    binding.mediumButton.text = String.format("%s\n%s", sku.title, sku.price)
                    hasButtons = true
                }
                skuLarge -> {
                    binding.largeButton.visibility = View.VISIBLE
                    binding.largeButton.text = String.format("%s\n%s", sku.title, sku.price)
                    hasButtons = true
                }
            }
        }
        
        if (!hasButtons) return
        
        val dialog = SmartAlertDialog(
            context = activity,
            type = AlertType.CustomImage,
            trackActivity = false,
            cancelable = false,
            startColorAnimation = true
        ).setTitle(R.string.coffee_title)
            .setCustomView(binding.root)
        
        // Add privacy policy button if configured
        if (AlertUtils.isPrivacyNeeded(activity)) {
            dialog.addButton(R.string.PrivacyButton) {
                val url = activity.getString(R.string.PrivacyURL)
                AlertUtils.openUrl(activity, url)
                true
            }
        }
        
        dialog.show()
        
        // Each handler looks up its product in the list fetched above and passes the matching flag
        // to buyCoffee. It cancels the dialog after the purchase coroutine has been launched.
        binding.smallButton.setOnClickListener { 
            val skuDetail = skuDetails.first { it.sku == skuSmall }
            buyCoffee(skuDetail, 0)
            dialog.cancel()
        }
        
        binding.mediumButton.setOnClickListener { 
            val skuDetail = skuDetails.first { it.sku == skuMedium }
            buyCoffee(skuDetail, 1)
            dialog.cancel()
        }
        
        binding.largeButton.setOnClickListener { 
            val skuDetail = skuDetails.first { it.sku == skuLarge }
            buyCoffee(skuDetail, 2)
            dialog.cancel()
        }
        
        // Cancel closes the dialog without starting a purchase.
        binding.cancelButton.setOnClickListener { 
            dialog.cancel()
        }
    }
    
    suspend fun canGiveACoffeeCupU(): Boolean {
        waitForInit()
        // The offer is allowed only when no trial is owned, no coffee is active, and a non-empty
        // key was loaded.
        return !getFreeAdPref() && getCoffeePref() == -1 && appKeyBase64 != ""
    }
    
    suspend fun resetItem() {
        val coffeeIdx = getCoffeePref()
        if (coffeeIdx == -1) return
        
        val skuId = skuIds[coffeeIdx]
        // The flag stays set unless the billing manager reports that the product was consumed.
        if (billingManager.consumeProduct(skuId, ProductType.PRODUCT)) {
            setCoffeePref(-1)
        }
    }
    
    // Suspends until the startup check has finished
    private suspend fun waitForInit() {
        // It loops with yield until init sets the flag, letting other coroutines on the same
        // dispatcher run in between.
        while (!isInitialized()) {
            yield()
        }
    }
}
