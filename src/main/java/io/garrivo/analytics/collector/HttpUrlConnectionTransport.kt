package io.garrivo.analytics.collector

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The default [Transport] on [HttpURLConnection]: posts the body with the given headers and
 * reports the status, the `Retry-After` value and, for error responses, the response text.
 */
class HttpUrlConnectionTransport(
    private val baseUrl: String,
    private val timeoutMs: Int = 30_000,
) : Transport {

    override fun post(path: String, body: ByteArray, headers: Map<String, String>): HttpResult {
        // Failing to open the connection is reported as a result rather than thrown.
        val connection: HttpURLConnection
        try {
            // A trailing slash on baseUrl is dropped so that a path beginning with "/" does not
            // produce a double slash.
            connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        } catch (error: IOException) {
            return HttpResult(status = null, error = error.toString())
        }
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.useCaches = false
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            for ((name, value) in headers) connection.setRequestProperty(name, value)
            // A known body length lets the stream stream straight onto the socket; an unset one
            // buffers the whole body in memory so the Content-Length can be computed from it.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }

            val status = connection.responseCode
            // Only a whole number of seconds is parsed; an HTTP-date value or any other text gives
            // null.
            val retryAfter = connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull()
            // For error statuses the connection's input stream throws, so the error stream is read
            // instead; it may be null when the response has no body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val responseText = stream?.use { String(it.readBytes(), Charsets.UTF_8) }
            HttpResult(status, retryAfter, if (status >= 400) responseText else null)
        } catch (error: IOException) {
            // Any transport failure carries no status.
            HttpResult(status = null, error = error.toString())
        } finally {
            connection.disconnect()
        }
    }
}
