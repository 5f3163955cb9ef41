/*
 * Holds the event names, parameter keys and source values that GarrivoAnalytics and the Firebase
 * and Singular providers put into the maps they log, so every provider sees the same strings. Some
 * keys share one string across events: value, balance, item_name and item_group are used by both
 * earn and spend events, and transaction_id is used by purchases and subscriptions.
 */
package io.garrivo.analytics

/**
 * Analytics constants shared between providers
 */

object Constants {
    /**
     * Events & parameters
     */
    const val FIREBASE_ID_EVENT = "firebase_id"
    /**
     * Key for the Firebase app instance ID, which FirebaseAnalyticsProvider.logFirebaseId sends
     * with the firebase_id event through another provider.
     */
    const val FIREBASE_ID_PARAM_ANALYTICS_ID = "analytics_id"

    /**
     * IAP
     */
    const val IN_APP_PURCHASE_PARAM_TRANSACTION_ID = "transaction_id"
    /**
     * Key for productDetails.name in the attributes that SingularAnalyticsProvider passes along
     * with one-time purchase revenue.
     */
    const val IN_APP_PURCHASE_PARAM_PRODUCT_NAME = "pn"
    const val EARN_VIRTUAL_CURRENCY_PARAM_VALUE = "value"
    const val EARN_VIRTUAL_CURRENCY_PARAM_ITEM_GROUP = "item_group"
    const val EARN_VIRTUAL_CURRENCY_PARAM_ITEM_NAME = "item_name"
    /**
     * This key differs from the transaction_id key; only the IAP earn path fills it, and the other
     * earn paths send it with a null value.
     */
    const val EARN_VIRTUAL_CURRENCY_PARAM_TRANSACTION_ID = "iap_transaction_id"
    const val EARN_VIRTUAL_CURRENCY_PARAM_BALANCE = "balance"
    const val EARN_VIRTUAL_CURRENCY_PARAM_SOURCE = "source"
    const val EARN_VIRTUAL_CURRENCY_EVENT = "earn_virtual_currency"
    const val EARN_VIRTUAL_CURRENCY_SOURCE_NONE = ""
    const val EARN_VIRTUAL_CURRENCY_SOURCE_ADS = "ads"
    const val EARN_VIRTUAL_CURRENCY_SOURCE_IAP = "iap"
    const val SPEND_VIRTUAL_CURRENCY_EVENT = "spend_virtual_currency"
    const val SPEND_VIRTUAL_CURRENCY_PARAM_VALUE = "value"
    const val SPEND_VIRTUAL_CURRENCY_PARAM_ITEM_NAME = "item_name"
    const val SPEND_VIRTUAL_CURRENCY_PARAM_BALANCE = "balance"
    const val SPEND_VIRTUAL_CURRENCY_PARAM_ITEM_GROUP = "item_group"
    const val SUBSCRIBED_EVENT = "subscribed"
    const val SUBSCRIBED_PARAM_TRANSACTION_ID = "transaction_id"
    const val SUBSCRIBED_PARAM_PRODUCT_ID = "product_id"

    /**
     * Ads
     */
    const val ADS_PARAM_REVENUE = "revenue"
    const val ADS_PARAM_NETWORK_NAME = "network_name"
    const val ADS_PARAM_REVENUE_PRECISION = "revenue_precision"
    const val ADS_PARAM_AD_UNIT = "ad_unit"
    const val ADS_PARAM_AD_FORMAT = "ad_format"
    const val ADS_PARAM_PLACEMENT = "placement"
    const val ADS_PARAM_CREATIVE_ID = "creative_id"
    const val ADS_PARAM_PROVIDER = "provider"
    /**
     * Added by logAdLoadFailed and logAdShowFailed to the AdInfo params, carrying the error text
     * the caller passes in.
     */
    const val ADS_PARAM_ERROR = "error"
    const val AD_REQUESTED_EVENT = "ad_requested"
    const val AD_UNAVAILABLE_EVENT = "ad_unavailable"
    const val AD_LOADED_EVENT = "ad_loaded"
    const val AD_LOAD_FAILED_EVENT = "ad_load_failed"
    const val AD_OPENED_EVENT = "ad_opened"
    const val AD_SHOW_FAILED_EVENT = "ad_show_failed"
    const val AD_CLOSED_EVENT = "ad_closed"

    /**
     * Ads reporters
     */
    const val COLLECTOR_AD_REVENUE_EVENT = "__ADMON_USER_LEVEL_REVENUE__"

    /**
     * In App Purchases reporters
     */
    const val COLLECTOR_IAP_EVENT = "__iap__"
}
