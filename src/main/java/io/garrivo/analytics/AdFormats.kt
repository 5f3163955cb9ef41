/*
 * String constants for ad format names, such as an AdInfo adFormat.
 */
package io.garrivo.analytics

object AdFormats {
    const val INTERSTITIAL = "interstitial"
    const val REWARDED = "rewarded"
    const val BANNER = "banner"
    const val INTRINSIC = "intrinsic"
}
