package io.garrivo.analytics.collector

/** The outbound queue that [Dispatcher] drains. */
interface EventQueue {
    fun nextBatch(maxEvents: Int, maxBytes: Int): List<QueuedEvent>
    fun find(rowId: Long): QueuedEvent?
    fun remove(rowIds: Collection<Long>)
    /**
     * Returns how many events were removed; only a positive count is logged.
     */
    fun removeOlderThan(cutoffMs: Long): Int
    fun size(): Int
}
