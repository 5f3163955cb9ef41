package io.garrivo.analytics.collector

/**
 * Builds the wire bodies by splicing serialized JSON fragments together.
 */
internal object Payloads {

    /**
     * The batch body: the first event's context members, the device fields, `sent_at` and the
     * `events` array.
     *
     * @param events the queued events to send.
     * @param deviceFields the device members, spliced in verbatim.
     * @param nowMs this flush's wall-clock time.
     */
    fun batch(events: List<QueuedEvent>, deviceFields: String, nowMs: Long): String {
        val eventList = events.joinToString(",", "\"events\":[", "]") { it.body }
        // events must not be empty, since first() throws on an empty list. Only the first event's
        // context is sent, and fragments are joined without checking for repeated member names.
        return Json.joinMembers(Json.members(events.first().context), deviceFields, sentAt(nowMs), eventList)
    }

    /**
     * A single-event body: the event's context members, the device fields, `sent_at` and the
     * event's body members.
     */
    fun single(event: QueuedEvent, deviceFields: String, nowMs: Long): String =
        Json.joinMembers(Json.members(event.context), deviceFields, sentAt(nowMs), Json.members(event.body))

    /** The `sent_at` member for [nowMs]. */
    private fun sentAt(nowMs: Long): String =
        """"sent_at":${Json.quote(Timestamps.format(nowMs))}"""
}
