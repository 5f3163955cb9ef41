package io.garrivo.analytics.collector

import java.security.SecureRandom
import java.util.Random

/**
 * Time-ordered UUIDs (version 7) in the canonical hyphenated format: a 48-bit
 * millisecond timestamp prefix, version/variant bits, then random fill.
 */
object Uuid7 {
    private val secureRandom = SecureRandom()

    fun generate(nowMs: Long, random: Random = secureRandom): String {
        val bytes = ByteArray(16)
        // Every byte is random first; the timestamp and the version and variant bits then
        // overwrite parts of it.
        random.nextBytes(bytes)
        // 48-bit timestamp, big-endian, in the first 6 bytes.
        for (i in 0 until 6) {
            // Only the low 48 bits of nowMs are kept; higher bits are dropped.
            bytes[i] = (nowMs ushr (8 * (5 - i))).toByte()
        }
        bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x70).toByte() // version 7
        bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte() // variant 10xx

        val hex = StringBuilder(36)
        for (i in 0 until 16) {
            val b = bytes[i]
            // Hyphens before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 layout.
            if (i == 4 || i == 6 || i == 8 || i == 10) hex.append('-')
            hex.append(HEX_DIGITS[(b.toInt() shr 4) and 0x0F])
            hex.append(HEX_DIGITS[b.toInt() and 0x0F])
        }
        return hex.toString()
    }

    private const val HEX_DIGITS = "0123456789abcdef"
}
