package io.garrivo.analytics.collector

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Event times as UTC ISO-8601 text with milliseconds, e.g. "2024-05-01T12:00:00.000Z". */
internal object Timestamps {
    fun format(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))
}
