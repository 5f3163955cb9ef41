/*
 * Forwards events, subscription purchases, ad revenue and user data to Firebase Analytics through
 * one lazily created instance. initialize must run first, because every other call goes through a
 * null-safe reference and does nothing until the instance exists. logFirebaseId reads the app
 * instance ID asynchronously and hands it to another provider as a firebase_id event.
 */
package io.garrivo.analytics

import android.content.Context
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.garrivo.core.Extensions.toBundle

/**
 * Firebase analytics reporter
 */
object FirebaseAnalyticsProvider : AnalyticsProvider {
    /**
     * Firebase analytics instance
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Initializes Firebase analytics
     */
    fun initialize(context: Context) {
        // Later calls keep the first instance, so calling this from several
        // GarrivoAnalytics.initialize overloads has no further effect.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            firebaseAnalytics?.setUserProperty("development_build", null)
        }
    }

    /**
     * Gets firebase ID and sends it to custom events
     */
    fun logFirebaseId(provider: AnalyticsProvider) {
        // Fetch Firebase ID
        firebaseAnalytics?.appInstanceId?.addOnSuccessListener {
            // Runs only when the ID task succeeds; if the task fails, nothing is logged.
            provider.logEvent(Constants.FIREBASE_ID_EVENT, mapOf(Constants.FIREBASE_ID_PARAM_ANALYTICS_ID to it))
        }
    }

    /**
     * Logs a custom event
     */
    override fun logEvent(name: String, params: Map<String, Any?>?) {
        firebaseAnalytics?.logEvent(name, params?.toBundle())
    }

    /**
     * Logs an in-app purchase from Google Play Billing
     */
    override fun logInAppPurchase(
        productDetails: ProductDetails,
        purchase: Purchase
    ) {
        // One-time products are not logged here; only subscriptions become a subscribed event,
        // with the purchase token as the transaction ID.
        if (productDetails.productType == ProductType.SUBS) {
            logEvent(
                Constants.SUBSCRIBED_EVENT, mapOf(
                    Constants.SUBSCRIBED_PARAM_PRODUCT_ID to productDetails.productId,
                    Constants.SUBSCRIBED_PARAM_TRANSACTION_ID to purchase.purchaseToken
                )
            )
        }
    }

    /**
     * Logs ad revenue
     */
    override fun logAdRevenue(adInfo: AdInfo) {
        logEvent("ad_impression", adInfo.toFirebaseParams())
    }

    override fun setUserId(userId: String?) {
        firebaseAnalytics?.setUserId(userId)
        // Clearing with null resets only the Analytics user ID; Crashlytics keeps whatever ID it
        // already had.
        if (userId != null) {
            FirebaseCrashlytics.getInstance().setUserId(userId)
        }
    }

    override fun setUserProperty(name: String, value: String?) {
        firebaseAnalytics?.setUserProperty(name, value)
    }
}
