/*
 * Verifies that the analytics facade fans each call out to Firebase Analytics, Singular and
 * Crashlytics, by reading their lines from ShadowLog in the order they were written. @Before
 * initializes the facade with the launched game, keys and a deep-link intent, then drains the main
 * looper so start-up callbacks run. providerLogs keeps only the three provider tags and formats
 * each line as "Tag: message". Most tests clear ShadowLog first, so list indices count only the
 * calls that test makes.
 */
package io.garrivo.analytics

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.Host

@RunWith(RobolectricTestRunner::class)
class GarrivoAnalyticsTest {

    /**
     * JUnit builds a fresh instance per test method, so each test gets its own launched game
     * activity.
     */
    private val game = Host.launchGame()
    /**
     * Shared banner AdInfo (network "meta", unit "unit-1", revenue 0.002) reused by the ad tests.
     * The ADMOB provider shows up as "GoogleMobileAds" in Singular output.
     */
    private val info = AdInfo(AdProviders.ADMOB, AdFormats.BANNER, networkName = "meta", adUnit = "unit-1", revenue = 0.002)

    /** Firebase, Singular and Crashlytics log lines in order, as "Tag: message". */
    private fun providerLogs(): List<String> = ShadowLog.getLogs()
        .filter { it.tag in setOf("FirebaseAnalytics", "Singular", "Crashlytics") }
        .map { "${it.tag}: ${it.msg}" }

    /**
     * Runs tasks posted to the main looper, such as Task success listeners and start-up callbacks,
     * which otherwise stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun initialize() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("chaosroad://promo"))
        GarrivoAnalytics.initialize(game, "key", "secret", intent)
        idle()
    }

    @Test
    fun initializeStartsFirebaseThenSingularAndLogsTheFirebaseId() {
        var id: String? = null
        // appInstanceId is a Task whose listener only runs once the main looper is idled on the
        // next line.
        FirebaseAnalytics.getInstance(game).appInstanceId.addOnSuccessListener { id = it }
        idle()
        val logs = providerLogs()
        val init = logs.indexOf("Singular: init key open URI chaosroad://promo")
        assertTrue(logs.toString(), init >= 0)
        // The firebase_id event must come directly after Singular's init line and carry the same
        // Firebase id the Task returned.
        assertEquals("Singular: event firebase_id {\"analytics_id\":\"$id\"}", logs[init + 1])

        ShadowLog.clear()
        // Re-initializing with a plain Activity and no intent gives "open URI null". The earlier
        // clear makes index 0 the new init line.
        GarrivoAnalytics.initialize(Robolectric.buildActivity(android.app.Activity::class.java).setup().get(), "key2", "secret")
        idle()
        assertEquals("Singular: init key2 open URI null", providerLogs()[0])
        assertTrue(providerLogs()[1].startsWith("Singular: event firebase_id"))

        ShadowLog.clear()
        // This overload takes a ready Singular config built by defaultConfig instead of separate
        // key and secret.
        GarrivoAnalytics.initialize(game, SingularAnalyticsProvider.defaultConfig("key3", "secret"))
        idle()
        assertEquals("Singular: init key3 open URI null", providerLogs()[0])
    }

    @Test
    fun eventsReachFirebaseAsBundlesAndSingularAsJson() {
        ShadowLog.clear()
        // For Firebase, the nested map becomes a nested Bundle. For Singular it becomes a nested
        // JSON object. The null "none" value is left out of the Firebase bundle.
        GarrivoAnalytics.logEvent("level_up", mapOf("level" to 3, "value" to mapOf("gold" to 1.5), "none" to null))
        GarrivoAnalytics.logEvent("opened")
        val logs = providerLogs()
        assertTrue(logs[0], logs[0].startsWith("FirebaseAnalytics: event level_up Bundle[{"))
        assertTrue(logs[0], logs[0].contains("value=Bundle[{gold=1.5}]") && logs[0].contains("level=3") && !logs[0].contains("none"))
        assertTrue(logs[1], logs[1].startsWith("Singular: event level_up {") && logs[1].contains("\"value\":{\"gold\":1.5}"))
        // With no parameters, Firebase logs a null bundle and Singular logs only the event name.
        assertEquals(listOf("FirebaseAnalytics: event opened null", "Singular: event opened"), logs.subList(2, 4))
    }

    @Test
    fun adEventsAndAdRevenue() {
        ShadowLog.clear()
        GarrivoAnalytics.logAdRequested(info)
        GarrivoAnalytics.logAdLoaded(info)
        GarrivoAnalytics.logAdLoadFailed(info, "no fill")
        GarrivoAnalytics.logAdOpened(info)
        GarrivoAnalytics.logAdClosed(info)
        GarrivoAnalytics.logAdShowFailed(info, "expired")
        GarrivoAnalytics.logAdUnavailable(info)
        // Calling SingularAnalyticsProvider directly writes only Singular lines. Splitting
        // "Singular: event name {...}" on spaces puts the event name at index 2, which the list
        // below compares.
        SingularAnalyticsProvider.logAdLoadFailed(info, "timeout")
        SingularAnalyticsProvider.logAdUnavailable(info)
        val singular = providerLogs().filter { it.startsWith("Singular") }
        assertEquals(
            listOf("ad_requested", "ad_loaded", "ad_load_failed", "ad_opened", "ad_closed", "ad_show_failed", "ad_unavailable",
                "ad_load_failed", "ad_unavailable"),
            singular.map { it.split(" ")[2] })
        // Failure calls put their reason under "error". Every ad event carries the provider and
        // network name.
        assertTrue(singular[2].contains("\"error\":\"no fill\"") && singular[2].contains("\"provider\":\"GoogleMobileAds\""))
        assertTrue(singular[5].contains("\"error\":\"expired\""))
        assertTrue(singular[7].contains("\"error\":\"timeout\"") && singular[7].contains("\"network_name\":\"meta\""))

        ShadowLog.clear()
        GarrivoAnalytics.logAdRevenue(info)
        val logs = providerLogs()
        // Ad revenue becomes a Firebase ad_impression in USD with the network as ad_source.
        // Singular gets an ad revenue call whose JSON keys come in a fixed order.
        assertTrue(logs[0], logs[0].startsWith("FirebaseAnalytics: event ad_impression Bundle[{")
            && logs[0].contains("currency=USD") && logs[0].contains("value=0.002") && logs[0].contains("ad_source=meta"))
        assertEquals("Singular: ad revenue {\"ad_platform\":\"GoogleMobileAds\",\"ad_currency\":\"USD\",\"ad_revenue\":0.002,"
            + "\"ad_type\":\"banner\",\"ad_network_name\":\"meta\",\"ad_unit_name\":\"unit-1\"}", logs[1])
    }

    @Test
    fun purchasesBySubscriptionOrOneTimeProduct() {
        // The purchase token "tok-9" is what both providers report as transaction_id.
        val purchase = Purchase("{\"productId\":\"gems\",\"orderId\":\"GPA.2\",\"purchaseToken\":\"tok-9\",\"purchaseState\":1}", "sig")
        ShadowLog.clear()
        // A product of type "subs" is logged as a "subscribed" event, giving exactly one Firebase
        // line and one Singular line.
        GarrivoAnalytics.logInAppPurchase(ProductDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"name\":\"VIP\"}"), purchase)
        assertEquals(2, providerLogs().size)
        assertTrue(providerLogs()[0].startsWith("FirebaseAnalytics: event subscribed Bundle[{") && providerLogs()[0].contains("transaction_id=tok-9"))
        assertEquals("Singular: event subscribed {\"product_id\":\"vip\",\"transaction_id\":\"tok-9\"}", providerLogs()[1])

        ShadowLog.clear()
        GarrivoAnalytics.logInAppPurchase(ProductDetails("{\"productId\":\"gems\",\"type\":\"inapp\",\"name\":\"Gems\","
            + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"EUR\"}}"), purchase)
        // A one-time product yields only a Singular revenue line, with no Firebase event. 4990000
        // micros / 1,000,000 = 4.99 in the product's currency, EUR.
        assertEquals(listOf("Singular: revenue 4.99 EUR {\"transaction_id\":\"tok-9\",\"pn\":\"Gems\"}"), providerLogs())
    }

    @Test
    fun virtualCurrencyEventsCarryTheirSource() {
        val value = mapOf("gold" to 10.0)
        val balance = mapOf("gold" to 110.0)
        ShadowLog.clear()
        GarrivoAnalytics.logSpendVirtualCurrency(value, "shop", "sword", balance)
        GarrivoAnalytics.logEarnVirtualCurrency(value, "quest", "chest", balance)
        GarrivoAnalytics.logEarnVirtualCurrencyWithAds(value, "reward", "video", balance)
        GarrivoAnalytics.logEarnVirtualCurrencyWithIap(value, "store", "pack", balance, "tok-1")
        val singular = providerLogs().filter { it.startsWith("Singular") }
        // Whole doubles are written without a fraction in Singular JSON: 10.0 becomes 10 and 110.0
        // becomes 110.
        assertEquals("Singular: event spend_virtual_currency {\"value\":{\"gold\":10},\"item_group\":\"shop\","
            + "\"item_name\":\"sword\",\"balance\":{\"gold\":110}}", singular[0])
        // The source field tells the earn variants apart: empty for plain earnings, "ads" for ad
        // rewards, "iap" for purchases. Only the iap variant adds iap_transaction_id.
        assertTrue(singular[1], singular[1].startsWith("Singular: event earn_virtual_currency") && singular[1].contains("\"source\":\"\""))
        assertTrue(singular[2], singular[2].contains("\"source\":\"ads\"") && !singular[2].contains("iap_transaction_id\":\""))
        assertTrue(singular[3], singular[3].contains("\"source\":\"iap\"") && singular[3].contains("\"iap_transaction_id\":\"tok-1\""))
    }

    @Test
    fun userIdentityAndDeviceAttribution() {
        ShadowLog.clear()
        GarrivoAnalytics.setUserId("u1")
        GarrivoAnalytics.setUserId(null)
        GarrivoAnalytics.setUserProperty("tier", "gold")
        GarrivoAnalytics.setUserProperty("tier", null)
        // The attribution handler copies each attribution key into a Firebase user property
        // prefixed "sin_", with values as text (12 becomes "12").
        SingularAnalyticsProvider.defaultConfig("key", "secret").deviceAttributionHandler
            .onDeviceAttributionInfoReceived(mapOf("network" to "ads", "campaign" to 12))
        // A user id goes to Crashlytics only when it is non-null. Null ids and properties reach
        // Firebase as null and Singular as "unset".
        assertEquals(listOf(
            "FirebaseAnalytics: user id u1", "Crashlytics: user id u1", "Singular: custom user id u1",
            "FirebaseAnalytics: user id null", "Singular: custom user id unset",
            "FirebaseAnalytics: user property tier=gold", "Singular: global property tier=gold",
            "FirebaseAnalytics: user property tier=null", "Singular: global property tier unset",
            "FirebaseAnalytics: user property sin_network=ads", "FirebaseAnalytics: user property sin_campaign=12"),
            providerLogs())
    }

    @Test
    fun userIds() {
        // UserIds reads the Android id straight from Settings.Secure, so writing the setting first
        // fixes the expected value.
        Settings.Secure.putString(game.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", UserIds.getAndroidId())

        val results = mutableListOf<String?>()
        UserIds.getAppSetId { results += it }
        idle()
        // The first app set id request, before this second package is installed, answers null. The
        // request after it answers with the "app_set_id" setting.
        shadowOf(game.packageManager).installPackage(PackageInfo().apply { packageName = "com.Sysatec.OtherGame" })
        UserIds.getAppSetId { results += it }
        idle()
        // No Play Games player id exists in this environment, so the callback gets null. The app
        // set id has 36 characters, the length of a UUID string.
        UserIds.getPlayGamesPlayerId { results += it }
        assertEquals(listOf(null, Settings.Secure.getString(game.contentResolver, "app_set_id"), null), results)
        assertEquals(36, results[1]!!.length)
    }
}
