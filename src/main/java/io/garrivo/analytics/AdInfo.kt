/*
 * Holds one ad event's details and renders them in three shapes: a generic parameter map for event
 * logging, a map keyed with Firebase-style ad names, and a Singular ad-revenue object. Both
 * revenue-bearing shapes state the currency as USD.
 */
package io.garrivo.analytics

import com.singular.sdk.SingularAdData
import org.json.JSONException

data class AdInfo(
    val provider: String,
    val adFormat: String,
    val networkName: String? = null,
    val creativeId: String? = null,
    val adUnit: String? = null,
    val revenue: Double? = null,
    val revenuePrecision: String? = null,
    val placement: String? = null,
    val impressionId: String? = null,
) {
    /**
     * Null fields stay in the map as null entries rather than being dropped; the logAd* extensions
     * pass this map to logEvent.
     */
    fun toParams(): Map<String, Any?> = mapOf(
        "provider" to provider,
        "ad_format" to adFormat,
        "network_name" to networkName,
        "creative_id" to creativeId,
        "ad_unit" to adUnit,
        "revenue" to revenue,
        "revenue_precision" to revenuePrecision,
        "placement" to placement,
    )

    /**
     * Currency is filled only when revenue is present, so a null revenue yields null for both
     * currency and value.
     */
    fun toFirebaseParams(): Map<String, Any?> = mapOf(
        "ad_platform" to provider,
        "currency" to if (revenue != null) "USD" else null,
        "value" to revenue,
        "ad_format" to adFormat,
        "ad_source" to networkName,
        "ad_unit_name" to adUnit,
        "creative_id" to creativeId,
        "revenue_precision" to revenuePrecision,
        "placement" to placement,
    )

    @Throws(JSONException::class)
    fun toSingularAdData(): SingularAdData {
        // A null revenue is sent as 0.0, and each optional field below is added only when
        // non-null.
        val data = SingularAdData(provider, "USD", revenue ?: 0.0)
            .withAdType(adFormat)
        networkName?.let { data.withNetworkName(it) }
        creativeId?.let { data.put("creative_id", it) }
        adUnit?.let { data.withAdUnitName(it) }
        revenuePrecision?.let { data.withPrecision(it) }
        placement?.let { data.withAdPlacementName(it) }
        return data
    }
}
