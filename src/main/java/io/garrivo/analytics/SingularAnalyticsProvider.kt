/*
 * Sends events, purchases, ad revenue and user data to the Singular SDK, and feeds Singular's
 * attribution back into Firebase. The key-and-secret entry point builds a config with
 * defaultConfig, which adds the launch intent's deep link and a device-attribution callback. That
 * callback writes each attribution entry as a Firebase user property prefixed with sin_.
 * initialize also requests the Firebase ID, so FirebaseAnalyticsProvider should be initialized
 * first, as GarrivoAnalytics does.
 */
package io.garrivo.analytics

import android.content.Context
import android.content.Intent
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import org.json.JSONException
import org.json.JSONObject

/**
 * Singular analytics reporter
 */
object SingularAnalyticsProvider : AnalyticsProvider {

    /**
     * Initializes with a singular config object
     */
    fun initialize(context: Context, config: SingularConfig) {
        // Singular is started before the Firebase ID request, because that request's callback logs
        // through this provider's logEvent.
        Singular.init(context, config)
        // Log Firebase ID to custom events
        FirebaseAnalyticsProvider.logFirebaseId(this)
    }

    /**
     * Initializes with singular API key and secret
     */
    fun initialize(context: Context, apiKey: String, apiSecret: String, intent: Intent? = null) {
        initialize(context, defaultConfig(apiKey, apiSecret, intent))
    }

    /**
     * Returns a default config object setup for Singular SDK
     */
    fun defaultConfig(apiKey: String, apiSecret: String, intent: Intent? = null) = SingularConfig(
        apiKey, apiSecret
    ).apply {
        // Without an intent, or when the intent has no data, no open URI is set.
        intent?.data?.let {
            withOpenURI(it)
        }
        // Set firebase properties
        withSingularDeviceAttribution { attributionParams ->
            handleDeviceAttribution(attributionParams)
        }
    }

    /**
     * Handles device attribution and logs params in
     * firebase with property 'sin_'+originalName
     */
    fun handleDeviceAttribution(attributionParams: Map<String, Any>) =
        attributionParams.forEach {
            // Log as user property
            FirebaseAnalyticsProvider.setUserProperty(
                "sin_" + it.key, it.value.toString()
            )
        }

    /**
     * Logs a custom event
     */
    override fun logEvent(name: String, params: Map<String, Any?>?) {
        // With no params, the plain event call is used and JSON conversion is skipped.
        if (params == null) {
            Singular.event(name)
        } else {
            try {
                // A map that cannot become JSON is reported to Crashlytics and the event is
                // dropped instead of throwing.
                Singular.eventJSON(name, JSONObject(params))
            } catch (e: JSONException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Logs an in-app purchase from Google Play Billing
     */
    override fun logInAppPurchase(productDetails: ProductDetails, purchase: Purchase) {
        if (productDetails.productType == ProductType.SUBS) {
            logEvent(
                Constants.SUBSCRIBED_EVENT, mapOf(
                    Constants.SUBSCRIBED_PARAM_PRODUCT_ID to productDetails.productId,
                    Constants.SUBSCRIBED_PARAM_TRANSACTION_ID to purchase.purchaseToken
                )
            )
        } else {
            // The price comes in micros, so 1,990,000 becomes 1.99; when one-time offer details
            // are missing, it falls back to USD and 0.0.
            val price = productDetails.oneTimePurchaseOfferDetails
            Singular.revenue(
                price?.priceCurrencyCode ?: "USD",
                (price?.priceAmountMicros ?: 0L) / 1E6,
                purchase,
                mapOf(
                    Constants.IN_APP_PURCHASE_PARAM_TRANSACTION_ID to purchase.purchaseToken,
                    Constants.IN_APP_PURCHASE_PARAM_PRODUCT_NAME to productDetails.name
                )
            )
        }
    }

    /**
     * Logs ad revenue
     */
    @Throws(JSONException::class)
    override fun logAdRevenue(adInfo: AdInfo) {
        // A JSONException here propagates out of GarrivoAnalytics.logAdRevenue, so the Collector
        // provider is then not called.
        Singular.adRevenue(adInfo.toSingularAdData())
    }

    override fun setUserId(userId: String?) {
        // Null clears the Singular custom user ID instead of setting one.
        if (userId != null) {
            Singular.setCustomUserId(userId)
        } else {
            Singular.unsetCustomUserId()
        }
    }

    override fun setUserProperty(name: String, value: String?) {
        // A null value removes the global property rather than storing it.
        if (value != null) {
            Singular.setGlobalProperty(name, value, true)
        } else {
            Singular.unsetGlobalProperty(name)
        }
    }
}
