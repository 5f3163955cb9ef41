package io.garrivo.analytics

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.singular.sdk.SingularConfig
import io.garrivo.analytics.collector.CollectorAnalyticsProvider
import io.garrivo.analytics.collector.CollectorConfig
import org.json.JSONException

/**
 * Garrivo analytics
 */
object GarrivoAnalytics {
    /**
     * Initializes the SDK with a singular config object
     */
    fun initialize(
        context: Context,
        singularConfig: SingularConfig,
        collectorConfig: CollectorConfig? = null
    ) {
        // Initialize Firebase Analytics
        FirebaseAnalyticsProvider.initialize(context)
        // Initialize Singular SDK
        SingularAnalyticsProvider.initialize(context, singularConfig)
        // Initialize Collector if config is provided
        initializeCollector(context, collectorConfig)
    }

    /**
     * Initializes the SDK using a default singular config
     */
    fun initialize(
        context: Context,
        singularApiKey: String,
        singularApiSecret: String,
        intent: Intent? = null,
        collectorConfig: CollectorConfig? = null
    ) {
        // Initialize Firebase Analytics
        FirebaseAnalyticsProvider.initialize(context)
        // Initialize Singular SDK
        SingularAnalyticsProvider.initialize(
            context, singularApiKey, singularApiSecret, intent
        )
        // Initialize Collector if config is provided
        initializeCollector(context, collectorConfig)
    }

    /**
     * Initializes the SDK using a default singular config from activity
     */
    fun initialize(
        activity: Activity,
        singularApiKey: String,
        singularApiSecret: String,
        collectorConfig: CollectorConfig? = null
    ) {
        // Initialize Firebase Analytics
        FirebaseAnalyticsProvider.initialize(activity)
        // Initialize Singular SDK
        SingularAnalyticsProvider.initialize(
            activity, singularApiKey, singularApiSecret, activity.intent
        )
        // Initialize Collector if config is provided
        initializeCollector(activity, collectorConfig)
    }

    /**
     * Internal initialization of Collector SDK if a config is provided
     */
    private fun initializeCollector(context: Context, collectorConfig: CollectorConfig?) {
        // Initialize Collector if config is provided
        if (collectorConfig != null) {
            // Callers have already initialized Firebase and then Singular, so that Singular's
            // startup can log the Firebase ID. Without a config, Collector is never initialized
            // here, yet every method below still forwards to it.
            CollectorAnalyticsProvider.initialize(context, collectorConfig)
        }
    }

    /**
     * Logs an event
     */
    @JvmStatic
    fun logEvent(name: String, params: Map<String, Any?>? = null) {
        // The same map goes to all three providers in this order. Null values, such as the
        // transaction ID of a non-IAP earn event, are passed through unchanged. Nested maps such
        // as value and balance reach each provider's own conversion: a bundle for Firebase and
        // JSON for Singular.
        FirebaseAnalyticsProvider.logEvent(name, params)
        SingularAnalyticsProvider.logEvent(name, params)
        CollectorAnalyticsProvider.logEvent(name, params)
    }

    /**
     * Logs an In App Purchase
     */
    @JvmStatic
    fun logInAppPurchase(productDetails: ProductDetails, purchase: Purchase) {
        // Each provider decides by product type. Firebase logs only subscriptions. Singular logs
        // subscriptions as custom events and other products as revenue.
        FirebaseAnalyticsProvider.logInAppPurchase(productDetails, purchase)
        SingularAnalyticsProvider.logInAppPurchase(productDetails, purchase)
        CollectorAnalyticsProvider.logInAppPurchase(productDetails, purchase)
    }

    /**
     * Logs ad impression revenue to all providers
     */
    @Throws(JSONException::class)
    fun logAdRevenue(adInfo: AdInfo) {
        // Providers run in order. If Singular throws, Firebase has already logged the impression
        // and Collector is skipped.
        FirebaseAnalyticsProvider.logAdRevenue(adInfo)
        SingularAnalyticsProvider.logAdRevenue(adInfo)
        // Collector receives the same AdInfo. Firebase and Singular each build their own parameter
        // format from it.
        CollectorAnalyticsProvider.logAdRevenue(adInfo)
    }

    /**
     * Logs ad requested
     */
    fun logAdRequested(info: AdInfo) = logEvent(Constants.AD_REQUESTED_EVENT, info.toParams())

    /**
     * Logs ad loaded
     */
    fun logAdLoaded(info: AdInfo) = logEvent(Constants.AD_LOADED_EVENT, info.toParams())

    /**
     * Logs ad load failure
     */
    fun logAdLoadFailed(info: AdInfo, error: String) =
        logEvent(Constants.AD_LOAD_FAILED_EVENT, info.toParams() + mapOf(
            Constants.ADS_PARAM_ERROR to error
        ))

    /**
     * Logs ad opened or shown
     */
    fun logAdOpened(info: AdInfo) = logEvent(Constants.AD_OPENED_EVENT, info.toParams())

    /**
     * Logs ad closed
     */
    fun logAdClosed(info: AdInfo) = logEvent(Constants.AD_CLOSED_EVENT, info.toParams())

    /**
     * Logs ad failed to show
     */
    fun logAdShowFailed(info: AdInfo, error: String) =
        logEvent(Constants.AD_SHOW_FAILED_EVENT, info.toParams() + mapOf(
            Constants.ADS_PARAM_ERROR to error
        ))

    /**
     * Logs ad not available
     */
    fun logAdUnavailable(info: AdInfo) = logEvent(Constants.AD_UNAVAILABLE_EVENT, info.toParams())

    /**
     * Logs spend virtual currency
     */
    @JvmStatic
    fun logSpendVirtualCurrency(
        value: Map<String, Double>,
        itemGroup: String,
        itemName: String,
        balance: Map<String, Double>
    ) = logEvent(
        Constants.SPEND_VIRTUAL_CURRENCY_EVENT, mapOf(
            Constants.SPEND_VIRTUAL_CURRENCY_PARAM_VALUE to value,
            Constants.SPEND_VIRTUAL_CURRENCY_PARAM_ITEM_GROUP to itemGroup,
            Constants.SPEND_VIRTUAL_CURRENCY_PARAM_ITEM_NAME to itemName,
            Constants.SPEND_VIRTUAL_CURRENCY_PARAM_BALANCE to balance
        )
    )

    /**
     * Logs earn virtual currency without source
     */
    @JvmStatic
    fun logEarnVirtualCurrency(
        value: Map<String, Double>,
        itemGroup: String,
        itemName: String,
        balance: Map<String, Double>
    ) = logEarnVirtualCurrency(
        value,
        itemGroup,
        itemName,
        balance,
        Constants.EARN_VIRTUAL_CURRENCY_SOURCE_NONE
    )

    /**
     * Logs earn virtual currency from ads source
     */
    @JvmStatic
    fun logEarnVirtualCurrencyWithAds(
        value: Map<String, Double>,
        itemGroup: String,
        itemName: String,
        balance: Map<String, Double>
    ) = logEarnVirtualCurrency(
        value,
        itemGroup,
        itemName,
        balance,
        Constants.EARN_VIRTUAL_CURRENCY_SOURCE_ADS
    )

    /**
     * Logs earn virtual currency from IAP source
     */
    @JvmStatic
    fun logEarnVirtualCurrencyWithIap(
        value: Map<String, Double>,
        itemGroup: String,
        itemName: String,
        balance: Map<String, Double>,
        transactionId: String
    ) = logEarnVirtualCurrency(
        value,
        itemGroup,
        itemName,
        balance,
        Constants.EARN_VIRTUAL_CURRENCY_SOURCE_IAP,
        transactionId
    )

    /**
    * Logs earn virtual currency with the given source
    */
    private fun logEarnVirtualCurrency(
        value: Map<String, Double>,
        itemGroup: String,
        itemName: String,
        balance: Map<String, Double>,
        source: String,
        transactionId: String? = null
    ) = logEvent(
        Constants.EARN_VIRTUAL_CURRENCY_EVENT, mapOf(
            Constants.EARN_VIRTUAL_CURRENCY_PARAM_VALUE to value,
            Constants.EARN_VIRTUAL_CURRENCY_PARAM_ITEM_GROUP to itemGroup,
            Constants.EARN_VIRTUAL_CURRENCY_PARAM_ITEM_NAME to itemName,
            Constants.EARN_VIRTUAL_CURRENCY_PARAM_BALANCE to balance,
            Constants.EARN_VIRTUAL_CURRENCY_PARAM_SOURCE to source,
            Constants.EARN_VIRTUAL_CURRENCY_PARAM_TRANSACTION_ID to transactionId
        )
    )

    /**
     * Sets the user ID to all providers
     */
    @JvmStatic
    fun setUserId(userId: String?){
        // A null ID clears it in Firebase and Singular, while Crashlytics keeps its last ID.
        FirebaseAnalyticsProvider.setUserId(userId)
        SingularAnalyticsProvider.setUserId(userId)
        CollectorAnalyticsProvider.setUserId(userId)
    }

    /**
     * Sets a user property to all providers
     */
    @JvmStatic
    fun setUserProperty(name: String, value: String?) {
        // A null value clears the property in Firebase and unsets it in Singular.
        FirebaseAnalyticsProvider.setUserProperty(name, value)
        SingularAnalyticsProvider.setUserProperty(name, value)
        CollectorAnalyticsProvider.setUserProperty(name, value)
    }
}
