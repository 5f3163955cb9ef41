package io.garrivo.analytics.collector

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds JSON text with [org.json].
 */
internal object Json {

    /** Serialize a [map] to a JSON object string (null values dropped). */
    fun encode(map: Map<*, *>): String = toJsonObject(map).toString()

    /** A JSON string literal: quoted, with control characters and quotes escaped. */
    fun quote(value: String): String = JSONObject.quote(value)

    /**
     * The member list of a serialized JSON object — the text between its braces, without them.
     *
     * @throws IllegalArgumentException when [jsonObject] is not an object.
     */
    fun members(jsonObject: String): String {
        // The length check stops a lone "{" from passing, since its first and last character are
        // the same brace. Only the outer braces are checked, not the contents.
        require(jsonObject.length >= 2 && jsonObject.first() == '{' && jsonObject.last() == '}') {
            "Not a JSON object: $jsonObject"
        }
        // "{}" yields an empty string, which joinMembers then skips.
        return jsonObject.substring(1, jsonObject.length - 1)
    }

    /**
     * Join member lists back into one JSON object.
     *
     * Empty ones are skipped.
     */
    fun joinMembers(vararg members: String): String =
        members.filter { it.isNotEmpty() }.joinToString(",", prefix = "{", postfix = "}")

    private fun toJsonObject(map: Map<*, *>): JSONObject {
        val json = JSONObject()
        for ((key, value) in map) {
            if (value == null) continue            // null values are omitted, not sent as null
            // Keys are stringified, so two keys with the same string form collapse into one
            // member, the later one winning.
            json.put(key.toString(), toJsonValue(value))
        }
        return json
    }

    private fun toJsonArray(items: Iterable<*>): JSONArray =
        JSONArray().apply { for (item in items) put(toJsonValue(item)) }

    private fun toJsonValue(value: Any?): Any = when (value) {
        // Reached only for null array elements, because null object members are skipped before
        // this call; keeping JSON null there preserves element positions.
        null -> JSONObject.NULL
        is String, is Boolean, is Int, is Long, is Short, is Byte -> value
        // JSON has no NaN or infinity, so those become null.
        is Double -> if (value.isFinite()) value else JSONObject.NULL
        is Float -> if (value.isFinite()) value.toDouble() else JSONObject.NULL
        // Any other Number is kept as is when finite.
        is Number -> if (value.toDouble().isFinite()) value else JSONObject.NULL
        // Other text and characters are sent as strings.
        is CharSequence, is Char -> value.toString()
        is Map<*, *> -> toJsonObject(value)
        is Iterable<*> -> toJsonArray(value)
        is Array<*> -> toJsonArray(value.asIterable())
        // Primitive arrays become JSON arrays.
        is BooleanArray -> toJsonArray(value.asIterable())
        is IntArray -> toJsonArray(value.asIterable())
        is LongArray -> toJsonArray(value.asIterable())
        is ShortArray -> toJsonArray(value.asIterable())
        is FloatArray -> toJsonArray(value.asIterable())
        is DoubleArray -> toJsonArray(value.asIterable())
        // Any other type is sent as its string form.
        else -> value.toString()
    }
}
