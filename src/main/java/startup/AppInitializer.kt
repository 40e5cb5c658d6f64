/*
 * Copies four product ids from string resources into CoffeeCupManager at startup.
 */
package startup

import android.app.Application
import coffee.CoffeeCupManager
import com.valsara.cardwallet.R

/**
 * What the app needs at start that nothing else does: the coffee product ids, set once before any use.
 */
object AppInitializer {
    fun initialize(app: Application) {
        // CoffeeCupManager reads these properties later, so this must run before its first use.
        CoffeeCupManager.skuSmall = app.getString(R.string.sku_coffee_small)
        CoffeeCupManager.skuMedium = app.getString(R.string.sku_coffee_medium)
        CoffeeCupManager.skuLarge = app.getString(R.string.sku_coffee_large)
        CoffeeCupManager.skuTrial = app.getString(R.string.sku_trial)
    }
}
