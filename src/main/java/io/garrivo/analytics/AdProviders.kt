package io.garrivo.analytics

/**
 * Values for AdInfo.provider, sent as provider or ad_platform.
 */
object AdProviders {
    const val ADMOB = "GoogleMobileAds"
    const val X_MEDIATOR = "XMediator"
    const val ANZU = "Anzu"
    const val APPLOVIN = "AppLovinMAX"
    const val IRONSOURCE = "IronSource"
}
