package io.garrivo.analytics.collector

/**
 * Executes one batch POST. Returns `null` when no response was received.
 */
fun interface Transport {
    /**
     * Any received HTTP status comes back as a result; null is reserved for no response at all.
     */
    fun post(path: String, body: ByteArray, headers: Map<String, String>): HttpResult?
}
