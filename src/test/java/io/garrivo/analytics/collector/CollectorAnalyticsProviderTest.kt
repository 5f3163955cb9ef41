/*
 * Runs a local collector server and checks that, once the facade is initialized with a
 * CollectorConfig, custom events, ad revenue and purchases reach it as JSON with the expected
 * fields. The server may receive events one per request on /v1/event or in batches under "events".
 * received flattens both shapes, waits until enough have arrived, and sorts them by event_index so
 * assertions read in logging order. The names in the priority set are those the config marks as
 * priority events.
 */
package io.garrivo.analytics.collector

import collector.server.CollectorServer
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import io.garrivo.analytics.AdFormats
import io.garrivo.analytics.AdInfo
import io.garrivo.analytics.AdProviders
import io.garrivo.analytics.GarrivoAnalytics
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host

@RunWith(RobolectricTestRunner::class)
class CollectorAnalyticsProviderTest {

    /**
     * Port 0 lets the system choose a free port, which port() reports. The server is stopped after
     * each test.
     */
    private val server = CollectorServer(0)

    @After
    fun stop() = server.stop()

    /** The events the server got, one by one or in batches, in the order they were logged. */
    private fun received(count: Int): List<JSONObject> {
        fun all() = server.received.flatMap { request ->
            if (request.path == "/v1/event") listOf(request.body)
            else request.body.getJSONArray("events").let { events -> (0 until events.length()).map { events.getJSONObject(it) } }
        }
        // awaitMain keeps running the main looper until the count is reached, and fails after 10
        // seconds.
        Host.awaitMain { all().size >= count }
        // Single and batched requests can arrive in any order, so events are ordered by the index
        // the client gave them.
        return all().sortedBy { it.getInt("event_index") }
    }

    @Test
    fun analyticsReachTheCollectorOnceConfigured() {
        val priority = setOf("level_up", "__ADMON_USER_LEVEL_REVENUE__", "__iap__", "subscribed")
        GarrivoAnalytics.initialize(Host.launchGame(), "key", "secret",
            CollectorConfig("key-2", "http://127.0.0.1:${server.port()}", priority))

        GarrivoAnalytics.logEvent("level_up", mapOf("value" to mapOf("gold" to 1.5), "none" to null))
        GarrivoAnalytics.logAdRevenue(AdInfo(AdProviders.APPLOVIN, AdFormats.REWARDED, networkName = "meta", revenue = 0.01))
        // Quantity 3 multiplies the one-time price into the reported revenue below.
        val purchase = Purchase("{\"orderId\":\"GPA.3\",\"purchaseToken\":\"tok-3\",\"quantity\":3}", "sig")
        GarrivoAnalytics.logInAppPurchase(ProductDetails("{\"productId\":\"gems\",\"type\":\"inapp\",\"name\":\"Gems\","
            + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"EUR\"}}"), purchase)
        // A one-time product without offer details has no price, so its event carries no revenue,
        // currency or product_price.
        GarrivoAnalytics.logInAppPurchase(ProductDetails("{\"productId\":\"coins\",\"type\":\"inapp\",\"name\":\"Coins\"}"), purchase)
        GarrivoAnalytics.logInAppPurchase(ProductDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"name\":\"VIP\"}"), purchase)

        val events = received(5)
        // The null "none" parameter is dropped, and the nested map stays a nested object.
        assertEquals("{\"value\":{\"gold\":1.5}}", events[0].getJSONObject("params").toString())
        val adRevenue = events[1]
        assertEquals("__ADMON_USER_LEVEL_REVENUE__", adRevenue.getString("event_name"))
        val adParams = adRevenue.getJSONObject("params")
        assertEquals("meta", adParams.getString("ad_platform"))
        assertEquals("AppLovinMAX", adParams.getString("ad_mediation_platform"))
        assertEquals(0.01, adParams.getDouble("ad_revenue"), 0.0)
        assertEquals("rewarded", adParams.getString("ad_type"))
        // Each ad revenue event gets a generated impression id 36 characters long, the length of a
        // UUID string.
        assertEquals(36, adParams.getString("ad_impression_id").length)

        val iap = events[2]
        assertEquals("__iap__", iap.getString("event_name"))
        // 1990000 micros is 1.99 per unit; times quantity 3 gives 5.97 EUR.
        assertEquals(5.97, iap.getDouble("revenue"), 1e-9)
        assertEquals("EUR", iap.getString("currency"))
        assertEquals(1.99, iap.getDouble("product_price"), 1e-9)
        assertEquals("gems", iap.getString("product_sku"))
        assertEquals(3, iap.getInt("product_quantity"))
        assertEquals("{\"store\":\"google_play\",\"purchase_token\":\"tok-3\",\"order_id\":\"GPA.3\",\"transaction_id\":\"tok-3\",\"pn\":\"Gems\"}",
            iap.getJSONObject("params").toString())
        // The coins product had no offer details, so no price fields are sent.
        assertFalse(events[3].has("revenue") || events[3].has("currency") || events[3].has("product_price"))
        assertEquals("subscribed", events[4].getString("event_name"))
        assertEquals("{\"product_id\":\"vip\",\"transaction_id\":\"tok-3\"}", events[4].getJSONObject("params").toString())
    }
}
