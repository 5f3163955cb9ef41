@file:JvmName("AnalyticsProviderKt")

package io.garrivo.analytics

/**
 * Ad lifecycle events share the AdInfo.toParams keys, and failure events add an error entry.
 */
fun AnalyticsProvider.logAdRequested(info: AdInfo) = logEvent("ad_requested", info.toParams())
fun AnalyticsProvider.logAdLoaded(info: AdInfo) = logEvent("ad_loaded", info.toParams())
/**
 * The error entry is merged last, so it wins over any key of the same name.
 */
fun AnalyticsProvider.logAdLoadFailed(info: AdInfo, error: String) = logEvent("ad_load_failed", info.toParams() + mapOf("error" to error))
fun AnalyticsProvider.logAdOpened(info: AdInfo) = logEvent("ad_opened", info.toParams())
fun AnalyticsProvider.logAdClosed(info: AdInfo) = logEvent("ad_closed", info.toParams())
fun AnalyticsProvider.logAdShowFailed(info: AdInfo, error: String) = logEvent("ad_show_failed", info.toParams() + mapOf("error" to error))
fun AnalyticsProvider.logAdUnavailable(info: AdInfo) = logEvent("ad_unavailable", info.toParams())
