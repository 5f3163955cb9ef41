/*
 * Tests Dispatcher.flush against a real SQLite-backed queue, with a fake transport. The transport
 * gunzips each body, records its headers and event names, and returns the next prepared answer. A
 * fixed clock and a random value of 0.5 make pauses and backoff exact. Each flush helper call
 * queues one answer, and a null answer stands for no HTTP result. The tests cover batching by
 * context, 400 and 413 handling, retry pauses, event expiry, and the device id choice.
 */
package io.garrivo.analytics.collector

import java.util.zip.GZIPInputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DispatcherTest {

    private val store = SqliteEventStore(RuntimeEnvironment.getApplication(), "dispatcher-test.db")
    /**
     * Mutable test clock that the tests move forward to cross pause deadlines.
     */
    private var now = 1_700_000_000_000L
    private val answers = ArrayDeque<HttpResult?>()
    private val sent = mutableListOf<Pair<Map<String, String>, List<String>>>()
    private val dispatcher = Dispatcher(
        queue = store,
        transport = { _, body, headers ->
            val json = JSONObject(String(GZIPInputStream(body.inputStream()).readBytes()))
            val events = json.getJSONArray("events")
            sent += headers to (0 until events.length()).map { events.getJSONObject(it).getString("event_name") }
            answers.removeFirst()
        },
        apiKey = "key",
        deviceFields = { "\"device_id\":\"d1\"" },
        clock = { now },
        random = { 0.5 },
    )

    @After
    fun close() = store.close()

    /**
     * The store hands in the index it assigns, so each payload's event_index comes from the store.
     * The context string decides which events may share a batch.
     */
    private fun enqueue(name: String, context: String = "{\"user_id\":\"u1\"}", createdAtMs: Long = now) =
        store.enqueue(name, context, false, createdAtMs) { "{\"event_name\":\"$name\",\"event_index\":$it}" }

    /**
     * Queues one transport answer and then flushes, so every send consumes exactly one answer.
     */
    private fun flush(answer: HttpResult?): Dispatcher.Outcome {
        answers += answer
        return dispatcher.flush()
    }

    @Test
    fun batchesHoldOneContextAnd400DropsThem() {
        enqueue("a")
        enqueue("b")
        enqueue("c", context = "{\"user_id\":\"u2\"}")
        assertEquals(Dispatcher.Outcome.DROPPED, flush(HttpResult(400, error = "bad")))
        assertEquals(listOf("a", "b"), sent[0].second)
        assertEquals(1, store.size())
        assertEquals(Dispatcher.Outcome.SENT, flush(HttpResult(200)))
        assertEquals(listOf("c"), sent[1].second)
        assertEquals(0, store.size())
    }

    @Test
    fun status413HalvesTheBatchAndDropsALoneEvent() {
        listOf("a", "b", "c", "d").forEach { enqueue(it) }
        // With four events, a 413 splits without removing anything. The next sends take two
        // events, then one, and a 413 for a lone event drops it. After that, b goes alone and c
        // and d go together.
        assertEquals(Dispatcher.Outcome.SPLIT, flush(HttpResult(413)))
        assertEquals(4, store.size())
        assertEquals(Dispatcher.Outcome.SPLIT, flush(HttpResult(413)))
        assertEquals(listOf("a", "b"), sent[1].second)
        assertEquals(Dispatcher.Outcome.DROPPED, flush(HttpResult(413)))
        assertEquals(listOf("a"), sent[2].second)
        assertEquals(Dispatcher.Outcome.SENT, flush(HttpResult(200)))
        assertEquals(listOf(listOf("a", "b", "c", "d"), listOf("a", "b"), listOf("a"), listOf("b")), sent.map { it.second })
        assertEquals(Dispatcher.Outcome.SENT, flush(HttpResult(200)))
        assertEquals(listOf("c", "d"), sent[4].second)
    }

    @Test
    fun failuresBackOffHonouringRetryAfter() {
        val created = now
        enqueue("a")
        // A 503 with Retry-After 120 pauses sending for 120 × 1000 = 120000 ms.
        assertEquals(Dispatcher.Outcome.RETRY_LATER, flush(HttpResult(503, retryAfterSeconds = 120)))
        assertEquals(now + 120_000, dispatcher.pausedUntilMs)
        now += 119_999
        // One millisecond before the pause ends, flush is skipped and sends nothing, so no answer
        // is queued.
        assertEquals(Dispatcher.Outcome.SKIPPED, dispatcher.flush())
        now += 1
        // A null answer also backs off. With random 0.5, the pause here is 10000 ms.
        assertEquals(Dispatcher.Outcome.RETRY_LATER, flush(null))
        assertEquals(now + 10_000, dispatcher.pausedUntilMs)
        now += 10_000
        // The clock then moves 20000 ms, enough to pass whatever pause the 401 set.
        assertEquals(Dispatcher.Outcome.RETRY_LATER, flush(HttpResult(401)))
        now += 20_000
        assertEquals(Dispatcher.Outcome.SENT, flush(HttpResult(200)))
        // The attempt header counts every send of the same event, including failed ones.
        assertEquals(listOf("1", "2", "3", "4"), sent.map { it.first["X-Send-Attempt"] })
        assertEquals("key", sent[3].first["X-Api-Key"])
        // Queue age is seconds since creation: 120000 + 10000 + 20000 = 150000 ms, sent as "150".
        assertEquals(((now - created) / 1000).toString(), sent[3].first["X-Queue-Age"])
        assertEquals(0, store.size())
    }

    @Test
    fun eventsPastSevenDaysAreDropped() {
        // Seven days is 604800000 ms. An event exactly that old is kept, and one 1 ms older is
        // dropped without being sent.
        enqueue("old", createdAtMs = now - 7 * 24 * 3_600_000L - 1)
        enqueue("new", createdAtMs = now - 7 * 24 * 3_600_000L)
        assertEquals(Dispatcher.Outcome.SENT, flush(HttpResult(200)))
        assertEquals(listOf("new"), sent.single().second)
    }

    @Test
    fun deviceIdIsGaidThenAsidThenAndroidIdThenTheGeneratedId() {
        val zero = "00000000-0000-0000-0000-000000000000"
        // Each result is shown as deviceId/type/gaid. A GAID is used only when tracking isn't
        // limited. Blank values are skipped in favour of the next source, and the generated id has
        // no type.
        fun choose(gaid: String?, limited: Boolean, asid: String?, androidId: String?) =
            DeviceIdentifiers.choose(gaid, limited, asid, androidId, "generated").let { "${it.deviceId}/${it.deviceIdType}/${it.gaid}" }
        assertEquals("g/gaid/g", choose("g", false, "s", "a"))
        assertEquals("s/asid/null", choose("g", true, "s", "a"))
        assertEquals("s/asid/null", choose(zero, false, "s", "a"))
        assertEquals("a/aid/null", choose(null, false, " ", "a"))
        assertEquals("generated/null/null", choose(null, false, zero, ""))
    }
}
