/*
 * Drives the Unity-facing CollectorBridge against a local collector server and checks how events
 * are sent and what context they carry. initialize rejects a null context or an empty key and
 * accepts valid arguments, naming "purchase" as the priority event. Events are then logged while
 * the user id and a global property change. The priority event is sent on its own to /v1/event.
 * The others wait in the queue until the game activity stops, and then go out as batches to
 * /v1/events. Later restarts and stops check that the user id and session fields carry over.
 */
package io.garrivo.analytics.collector

import android.provider.Settings
import collector.server.CollectorServer
import com.Sysatec.ChaosRoad.UnityPlayerActivityOverride
import io.garrivo.analytics.unity.CollectorBridge
import java.util.concurrent.ExecutorService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Host

@RunWith(RobolectricTestRunner::class)
class CollectorBridgeTest {

    /**
     * Port 0 lets the system pick a free port; the server is stopped after each test.
     */
    private val server = CollectorServer(0)

    @After
    fun stop() = server.stop()

    /**
     * Returns the count-th request by arrival order, after pumping the main looper until that many
     * have come in.
     */
    private fun awaitReceived(count: Int): CollectorServer.Received {
        Host.awaitMain { server.received.size >= count }
        return server.received[count - 1]
    }

    private fun JSONObject.event(index: Int) = getJSONArray("events").getJSONObject(index)

    @Test
    fun bridgeEventsReachTheServerWithTheirContext() {
        val app = RuntimeEnvironment.getApplication()
        val endpoint = "http://127.0.0.1:${server.port()}"
        assertFalse(CollectorBridge.initialize(null, "key-1", endpoint, null, 10_000, 1))
        assertFalse(CollectorBridge.initialize(app, "", endpoint, null, 10_000, 1))
        assertTrue(CollectorBridge.initialize(app, "key-1", endpoint, arrayOf("purchase"), 10_000, 1))
        // Lets the collector's start-up work (device ids, first flush) end before events are logged.
        (CollectorAnalyticsProvider::class.java.getDeclaredField("executor").apply { isAccessible = true }
            .get(null) as ExecutorService).submit {}.get()
        // The provider reports the "advertising_id" setting as the GAID, so the device id must
        // equal it.
        val gaid = Settings.Secure.getString(app.contentResolver, "advertising_id")
        assertEquals(gaid, CollectorBridge.getDeviceId())

        // The activity is built here so that stopping it later triggers the flush of queued
        // events.
        val game = Robolectric.buildActivity(UnityPlayerActivityOverride::class.java).setup()
        CollectorBridge.logEvent("level_up", "{\"level\":3,\"tags\":[\"a\",null]}")
        CollectorBridge.setUserId("player-7")
        CollectorBridge.setUserProperty("tier", "gold")
        CollectorBridge.logEvent("shop_open", null)
        CollectorBridge.logEvent("purchase", "{\"sku\":\"gems\"}")

        // The priority event arrives first although it was logged last. Its event_index is 3
        // because only events are counted: level_up is 1, shop_open is 2, purchase is 3.
        val priority = awaitReceived(1)
        assertEquals("/v1/event", priority.path)
        assertEquals("key-1", priority.headers.getFirst("X-Api-Key"))
        assertEquals("purchase", priority.body.getString("event_name"))
        assertEquals(3, priority.body.getInt("event_index"))
        // The priority event carries the user id and global properties set before it was logged.
        assertEquals("player-7", priority.body.getString("user_id"))
        assertEquals("{\"tier\":\"gold\"}", priority.body.getJSONObject("global_properties").toString())
        assertEquals(gaid, priority.body.getString("gaid"))
        assertEquals("gaid", priority.body.getString("device_id_type"))

        game.stop()
        // Stopping the game flushes the queue. This batch holds only level_up, because shop_open
        // was logged under a different user id and batches hold one context.
        val first = awaitReceived(2)
        assertEquals("/v1/events", first.path)
        assertEquals("1", first.headers.getFirst("X-Send-Attempt"))
        // Sent on the first attempt, zero seconds after the event was queued.
        assertEquals("0", first.headers.getFirst("X-Queue-Age"))
        assertEquals(1, first.body.getJSONArray("events").length())
        val levelUp = first.body.event(0)
        assertEquals("level_up", levelUp.getString("event_name"))
        assertEquals(1, levelUp.getInt("event_index"))
        assertEquals("{\"level\":3,\"tags\":[\"a\",null]}", levelUp.getJSONObject("params").toString())
        assertTrue(levelUp.getString("client_ts").matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
        // Both timestamps have the same fixed-width UTC form, so comparing the strings compares
        // the times.
        assertTrue(first.body.getString("sent_at") >= levelUp.getString("client_ts"))
        assertNotEquals("player-7", first.body.getString("user_id"))
        assertEquals("5.16.1", first.body.getString("app_version"))
        assertEquals(gaid, first.body.getString("device_id"))
        val session = first.body.getLong("session_index")

        Thread.sleep(5)
        game.restart()
        CollectorBridge.logEvent("back", null)
        game.stop()
        // The second stop sends shop_open with the later user id. The session_index is unchanged.
        val second = awaitReceived(3).body
        assertEquals("shop_open", second.event(0).getString("event_name"))
        assertEquals("player-7", second.getString("user_id"))
        assertEquals(session, second.getLong("session_index"))

        game.restart()
        game.stop()
        val third = awaitReceived(4).body
        assertEquals("back", third.event(0).getString("event_name"))
        // After the next restart and stop, the session index has gone up by one and the session id
        // differs from the first batch's.
        assertEquals(session + 1, third.getLong("session_index"))
        assertNotEquals(first.body.getString("session_id"), third.getString("session_id"))
        // Exactly four requests were made, so no event was sent twice.
        assertEquals(4, server.received.size)
    }
}
