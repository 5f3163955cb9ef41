/*
 * Picks a device ID from the advertising ID (GAID), app set ID (ASID) and Android ID, preferring
 * them in that order and falling back to a caller-supplied ID. resolve reads the three values from
 * the platform, turning any failure into null, and passes them to choose, which validates them and
 * builds the record. toEnvelopeFields renders the five fields through Json.
 */
package io.garrivo.analytics.collector

import android.content.Context
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

internal data class DeviceIdentifiers(
  val deviceId: String,
  val deviceIdType: String?,
  val gaid: String?,
  val asid: String?,
  val androidId: String?,
) {
  fun toEnvelopeFields(): String =
    Json.members(
      Json.encode(
        linkedMapOf(
          "device_id" to deviceId,
          "device_id_type" to deviceIdType,
          "gaid" to gaid,
          "asid" to asid,
          "android_id" to androidId,
        ),
      ),
    )

  companion object {
    private const val ZERO_ID = "00000000-0000-0000-0000-000000000000"

    fun resolve(context: Context, fallbackId: String): DeviceIdentifiers {
      // runCatching turns any thrown exception into null, so one unavailable source never aborts
      // resolve.
      val advertising = runCatching {
        AdvertisingIdClient.getAdvertisingIdInfo(context)
      }.getOrNull()
      // Waits at most five seconds for the app set task, and a timeout also becomes null.
      val appSet = runCatching { Tasks.await(AppSet.getClient(context).appSetIdInfo, 5, TimeUnit.SECONDS).id }
        .getOrNull()
      val androidId = runCatching {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
      }.getOrNull()

      return choose(
        gaid = advertising?.id,
        limitAdTracking = advertising?.isLimitAdTrackingEnabled ?: false,
        asid = appSet,
        androidId = androidId,
        fallbackId = fallbackId,
      )
    }

    fun choose(
      gaid: String?,
      limitAdTracking: Boolean,
      asid: String?,
      androidId: String?,
      fallbackId: String,
    ): DeviceIdentifiers {
      fun valid(value: String?): String? =
        value?.takeIf { it.isNotBlank() && it != ZERO_ID }

      // Limit ad tracking discards even a valid GAID: gaid "abc" with limitAdTracking true and
      // asid "xyz" yields deviceId "xyz" with type "asid".
      val validGaid = valid(gaid)?.takeUnless { limitAdTracking }
      val validAsid = valid(asid)
      // The Android ID is only checked for blankness, not against ZERO_ID.
      val validAndroidId = androidId?.takeIf { it.isNotBlank() }

      // Each branch keeps the chosen ID and any valid lower-priority IDs, and sets higher-priority
      // ones to null.
      return when {
        validGaid != null -> DeviceIdentifiers(
          deviceId = validGaid,
          deviceIdType = "gaid",
          gaid = validGaid,
          asid = validAsid,
          androidId = validAndroidId,
        )

        validAsid != null -> DeviceIdentifiers(
          deviceId = validAsid,
          deviceIdType = "asid",
          gaid = null,
          asid = validAsid,
          androidId = validAndroidId,
        )

        validAndroidId != null -> DeviceIdentifiers(
          deviceId = validAndroidId,
          deviceIdType = "aid",
          gaid = null,
          asid = null,
          androidId = validAndroidId,
        )

        else -> DeviceIdentifiers(
          deviceId = fallbackId,
          deviceIdType = null,
          gaid = null,
          asid = null,
          androidId = null,
        )
      }
    }
  }
}
