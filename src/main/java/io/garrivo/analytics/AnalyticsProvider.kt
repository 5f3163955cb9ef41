/*
 * Defines the contract for an analytics sink that handles events, user identity, ad revenue and
 * purchases. It also adds extension functions that turn ad lifecycle steps into named events built
 * from AdInfo.toParams; Java callers reach them as static methods on AnalyticsProviderKt.
 */
@file:JvmName("AnalyticsProviderKt")

package io.garrivo.analytics

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.json.JSONException

interface AnalyticsProvider {
    fun logEvent(name: String, params: Map<String, Any?>? = null)
    fun setUserId(userId: String?)
    fun setUserProperty(name: String, value: String?)

    // Ad & revenue
    @Throws(JSONException::class)
    fun logAdRevenue(adInfo: AdInfo)

    // Purchase
    fun logInAppPurchase(productDetails: ProductDetails, purchase: Purchase)
}

fun AnalyticsProvider.logAdRequested(info: AdInfo) = logEvent("ad_requested", info.toParams())
fun AnalyticsProvider.logAdLoaded(info: AdInfo) = logEvent("ad_loaded", info.toParams())
/**
 * In map plus, the right-hand map wins, so the error text would replace any existing "error" key.
 */
fun AnalyticsProvider.logAdLoadFailed(info: AdInfo, error: String) = logEvent("ad_load_failed", info.toParams() + mapOf("error" to error))
fun AnalyticsProvider.logAdOpened(info: AdInfo) = logEvent("ad_opened", info.toParams())
fun AnalyticsProvider.logAdClosed(info: AdInfo) = logEvent("ad_closed", info.toParams())
fun AnalyticsProvider.logAdShowFailed(info: AdInfo, error: String) = logEvent("ad_show_failed", info.toParams() + mapOf("error" to error))
fun AnalyticsProvider.logAdUnavailable(info: AdInfo) = logEvent("ad_unavailable", info.toParams())
