package io.garrivo.analytics.collector

/**
 * One queued event: its serialized [context] and [body] JSON objects, with queue metadata.
 */
data class QueuedEvent(
    val rowId: Long,
    val eventId: String,
    val context: String,
    val body: String,
    val sizeBytes: Int,
    val priority: Boolean,
    val createdAtMs: Long,
)
