package io.garrivo.analytics.collector

/** The outcome of one HTTP POST. */
data class HttpResult(
    /** HTTP status, or `null` if there was none. */
    val status: Int?,
    /** Server-requested retry delay, in seconds. */
    val retryAfterSeconds: Long? = null,
    val error: String? = null,
)
