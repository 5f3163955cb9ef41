package io.garrivo.analytics.collector

import io.garrivo.analytics.AdInfo

internal object CollectorEvents {
  /**
   * A missing revenue is sent as 0.0, and a missing impression id takes fallbackImpressionId.
   * linkedMapOf keeps the keys in this order.
   */
  fun adRevenueParams(adInfo: AdInfo, fallbackImpressionId: String): Map<String, Any?> {
    // `ad_platform` prefers the detected network and falls back to the provider;
    // `ad_mediation_platform` always carries the provider.
    return linkedMapOf(
      "ad_platform" to
        (adInfo.networkName ?: adInfo.provider),
      "ad_mediation_platform" to adInfo.provider,
      "ad_revenue" to (adInfo.revenue ?: 0.0),
      "ad_currency" to "USD",
      "ad_type" to adInfo.adFormat,
      "ad_placement_name" to adInfo.placement,
      "ad_unit_id" to adInfo.adUnit,
      "ad_precision" to adInfo.revenuePrecision,
      "ad_impression_id" to (adInfo.impressionId ?: fallbackImpressionId),
      "creative_id" to adInfo.creativeId,
    )
  }

  /**
   * Revenue fields of an in-app purchase. `revenue` is the unit price times
   * `quantity`, and `product_price` is the unit price. Revenue, currency and
   * price are only set when both the price and the currency are known.
   */
  fun iapRevenueFields(
    productId: String,
    productName: String?,
    priceAmountMicros: Long?,
    currency: String?,
    quantity: Int,
  ): Map<String, Any?> {
    // Converts micros to units. For example, 1,990,000 becomes 1.99, and with quantity 3 the
    // revenue is 5.97.
    val unit = priceAmountMicros?.let { it / 1_000_000.0 }
    // A missing currency clears revenue, currency and product_price together, even when the price
    // is known.
    val value = if (unit != null && currency != null) unit * quantity else null
    return linkedMapOf(
      "revenue" to value,
      "currency" to if (value != null) currency else null,
      "product_sku" to productId,
      "product_name" to productName,
      "product_price" to if (value != null) unit else null,
      "product_quantity" to quantity,
    )
  }

  /**
   * Transaction specifics of a Google Play purchase: `purchase_token` and
   * `transaction_id` both carry the purchase token, and `order_id` is the
   * store order id.
   */
  fun iapParams(purchaseToken: String, orderId: String?, productName: String?): Map<String, Any?> =
    linkedMapOf(
      "store" to "google_play",
      "purchase_token" to purchaseToken,
      "order_id" to orderId,
      "transaction_id" to purchaseToken,
      "pn" to productName,
    )
}
