package io.garrivo.analytics

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.json.JSONException

/**
 * Sink for analytics events.
 */
interface AnalyticsProvider {
    /**
     * params may be null, and its values may be null, as AdInfo.toParams produces.
     */
    fun logEvent(name: String, params: Map<String, Any?>? = null)
    fun setUserId(userId: String?)
    fun setUserProperty(name: String, value: String?)

    // Ad & revenue
    @Throws(JSONException::class)
    fun logAdRevenue(adInfo: AdInfo)

    // Purchase
    fun logInAppPurchase(productDetails: ProductDetails, purchase: Purchase)
}
