package io.garrivo.analytics.collector

import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * Sends queued events to the ingestion service, with retry, backoff, and drop rules.
 *
 * A 401, any other unexpected status, or a network error leaves the events queued and schedules
 * a backoff before the next attempt.
 *
 * Removal from the queue happens on a 200, on a 400, and on a 413 for a one-event batch.
 *
 * Each request is gzipped and carries `X-Api-Key` and the retry headers (`X-Send-Attempt`,
 * `X-Queue-Age`).
 *
 * [clock] and [random] are injectable so backoff windows, jitter, and retention can be driven
 * without real time passing.
 */
internal class Dispatcher(
    private val queue: EventQueue,
    private val transport: Transport,
    private val apiKey: String,
    /**
     * The device identity fields captured at send time. Returns `null` when they are not
     * available, in which case nothing is sent and the call is skipped.
     */
    private val deviceFields: () -> String?,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val random: () -> Double = { Math.random() },
    private val limits: Limits = Limits(),
    private val log: (String) -> Unit = { Log.w(TAG, it) },
) {
    internal data class Limits(
        val maxBatchEvents: Int = 500,
        val maxBatchBytes: Int = 1_000_000,
        val maxSingleEventBytes: Int = 32_768,
        val initialBackoffMs: Long = 5_000,
        val maxBackoffMs: Long = 600_000,
        val jitter: Double = 0.3,
        val retentionMs: Long = 7L * 24 * 3_600_000,
    )

    enum class Outcome {
        /** A request was accepted and its events removed from the queue. */
        SENT,

        /** A request was rejected permanently; its events were removed, not retried. */
        DROPPED,

        /** A too-large batch: the cap for the next batch was halved. */
        SPLIT,

        /** Transient failure; backoff scheduled, events kept queued. */
        RETRY_LATER,

        /** Nothing sent: paused, queue empty, no device fields, or the priority event missing or too large. */
        SKIPPED,
    }

    @Volatile
    var catchingUp: Boolean = false
        private set

    @Volatile
    var pausedUntilMs: Long = 0L
        private set

    val isPaused: Boolean get() = clock() < pausedUntilMs

    private var failures = 0
    private var batchCap = limits.maxBatchEvents // transient; applies on the next flush

    /**
     * Sends one batch. Returns [Outcome.SKIPPED] while backoff is active or there is nothing
     * to send.
     */
    fun flush(): Outcome {
        val now = clock()
        // Expiry runs before the pause check, so events past retention are dropped even while
        // backoff is active.
        val dropped = queue.removeOlderThan(now - limits.retentionMs)
        if (dropped > 0) {
            log("Dropped $dropped events older than 7 days")
        }

        if (now < pausedUntilMs) return Outcome.SKIPPED
        val device = deviceFields() ?: return Outcome.SKIPPED

        val events = queue.nextBatch(
            maxEvents = batchCap,
            // Reserve room for the gzip envelope so the send fits the byte budget.
            maxBytes = limits.maxBatchBytes - 80 * 1024,
        )
        if (events.isEmpty()) {
            catchingUp = false
            return Outcome.SKIPPED
        }

        val payload = Payloads.batch(events, device, nowMs = now)
        val response = transport.post(
            path = EVENTS_PATH,
            body = gzip(payload),
            headers = headers(events.first().createdAtMs, now),
        ) ?: HttpResult(status = null)
        val outcome = finish(events, response, single = false)
        // Leave catch-up mode once the remaining backlog fits in one full batch.
        if (outcome == Outcome.SENT && queue.size() < limits.maxBatchEvents) {
            catchingUp = false
        }
        return outcome
    }

    /**
     * Sends one event immediately, best effort. A failure leaves it queued for the normal
     * flush. Returns [Outcome.SKIPPED] while backoff is active.
     */
    fun sendPriority(rowId: Long): Outcome {
        val now = clock()
        if (now < pausedUntilMs) return Outcome.SKIPPED
        val device = deviceFields() ?: return Outcome.SKIPPED

        val event = queue.find(rowId) ?: return Outcome.SKIPPED // no longer queued
        val payload = Payloads.single(event, device, nowMs = now)
        if (payload.toByteArray(Charsets.UTF_8).size > limits.maxSingleEventBytes) {
            return Outcome.SKIPPED // oversized: leave it queued for the batch path
        }
        val response = transport.post(
            path = EVENT_PATH,
            body = gzip(payload),
            headers = headers(event.createdAtMs, now),
        ) ?: HttpResult(status = null)
        return finish(listOf(event), response, single = true)
    }

    /**
     * Delay before the next flush attempt, for a self-running loop: the jittered interval,
     * stretched to the end of any backoff window so the loop never spins while paused.
     */
    fun nextFlushDelayMs(intervalMs: Long): Long =
        maxOf(jitter(intervalMs), pausedUntilMs - clock())

    private fun finish(sent: List<QueuedEvent>, response: HttpResult, single: Boolean): Outcome {
        val status = response.status
        return when {
            status == 200 -> {
                queue.remove(sent.map { it.rowId })
                failures = 0
                pausedUntilMs = 0L
                batchCap = limits.maxBatchEvents
                Outcome.SENT
            }

            status == 400 -> {
                log("Collector rejected ${sent.size} events (400): ${response.error}")
                queue.remove(sent.map { it.rowId })
                Outcome.DROPPED
            }

            // A priority send never drops on 413. The event stays queued, and the batch path
            // decides later.
            status == 413 && single -> Outcome.SKIPPED // keep the event queued

            status == 413 && sent.size <= 1 -> {
                log("Collector refused an event as too large (413): ${response.error}")
                queue.remove(sent.map { it.rowId })
                Outcome.DROPPED
            }

            status == 413 -> {
                // Only reached with two or more events, so the cap stays at least 1. For example,
                // 500 becomes 250, then 125.
                batchCap = sent.size / 2
                Outcome.SPLIT
            }

            else -> {
                // 401, 5xx, network error, or anything unexpected: retry later.
                if (status == 401) {
                    log("Collector rejected the API key (401): ${response.error}")
                }
                // A null status, meaning no HTTP response, also lands here.
                backoff(response.retryAfterSeconds)
                Outcome.RETRY_LATER
            }
        }
    }

    private fun backoff(retryAfterSeconds: Long?) {
        // failures counts consecutive backoffs and resets only on a 200. Base doubles per failure:
        // 5 s, 10 s, 20 s, up to the 600 s cap.
        val base =
            if (failures >= MAX_BACKOFF_SHIFT) {
                limits.maxBackoffMs
            } else {
                (limits.initialBackoffMs shl failures).coerceAtMost(limits.maxBackoffMs)
            }
        failures++
        // Retry-After only lengthens the wait. A value of 120 gives at least 120,000 ms, even if
        // the jittered base is shorter.
        val waitMs = maxOf(jitter(base), (retryAfterSeconds ?: 0) * 1_000)
        pausedUntilMs = clock() + waitMs
        // catchingUp is cleared only by an empty queue or a 200 that leaves fewer than
        // maxBatchEvents queued.
        catchingUp = true
    }

    /** Spreads [ms] by +/- [Limits.jitter]. */
    private fun jitter(ms: Long): Long =
        (ms * (1.0 + limits.jitter * (2.0 * random() - 1.0))).toLong()

    private fun headers(oldestCreatedAtMs: Long, now: Long): Map<String, String> = linkedMapOf(
        "Content-Type" to "application/json",
        "Content-Encoding" to "gzip",
        "X-Api-Key" to apiKey,
        "X-Send-Attempt" to (failures + 1).toString(),
        "X-Queue-Age" to ((now - oldestCreatedAtMs) / 1_000).coerceAtLeast(0).toString(),
    )

    companion object {
        const val EVENTS_PATH = "/v1/events"
        const val EVENT_PATH = "/v1/event"
        private const val TAG = "GarrivoCollector"
        private const val MAX_BACKOFF_SHIFT = 20 // @ 5s * 2^20 > 600s

        /** Gzips [text] encoded as UTF-8. */
        fun gzip(text: String): ByteArray {
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
            return out.toByteArray()
        }
    }
}
