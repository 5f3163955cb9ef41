/*
 * Holds collector settings: only the API key is required, while the endpoint, priority event
 * names, a 15-second flush interval and a 30-minute session timeout have defaults.
 */
package io.garrivo.analytics.collector

data class CollectorConfig @JvmOverloads constructor(
  val apiKey: String,
  val endpoint: String = DEV_ENDPOINT,
  val priorityEvents: Set<String> = DEFAULT_PRIORITY_EVENTS,
  val flushIntervalMs: Long = 15_000L,
  val sessionTimeoutMs: Long = 30 * 60 * 1_000L,
) {
  companion object {
    const val DEV_ENDPOINT = "https://collector-dev.analytics.example"

    @JvmField
    val DEFAULT_PRIORITY_EVENTS: Set<String> = setOf(
      "first_open",
      "crash",
      "purchase",
    )
  }
}
