package io.garrivo.core

import android.os.Bundle

object Extensions {
    /**
     * Converts event params to a Bundle. Null values are left out, nested maps become nested
     * Bundles, and values of any other type are put as their text.
     */
    fun Map<String, Any?>.toBundle(): Bundle = Bundle().also { bundle ->
        for ((key, value) in this) {
            when (value) {
                null -> {}
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Map<*, *> -> bundle.putBundle(key, value.entries.associate { it.key.toString() to it.value }.toBundle())
                else -> bundle.putString(key, value.toString())
            }
        }
    }
}
