/*
 * Holds the decoded CHUID values and derives a printable card number from them.
 * formattedCardNumber prefers the dashed FASC-N, which exists only for non-PIV-I cards, then falls
 * back to the UUID as a decimal 128-bit number. It returns a fixed message when neither exists,
 * and emptyUuid marks a missing GUID.
 */
package com.mellarel.libcardreader

import java.math.BigInteger
import java.util.UUID

class PivCardData(val fascn: String, val uuid: UUID, val expiry: ByteArray) {

    val isPivI: Boolean
        get() = fascn.startsWith(PIV.PIVI_FASCN32_PREFIX)

    val formattedFascn: String?
        get() {
            // Splits the digits into 4, 4, 6 and the rest, so 12345678901234567890 becomes
            // 1234-5678-901234-567890; a FASC-N shorter than 14 characters makes substring throw.
            return if (isPivI) null
            else arrayOf(
                fascn.substring(0..3),
                fascn.substring(4..7),
                fascn.substring(8..13),
                fascn.substring(14)
            ).joinToString("-")
        }

    val formattedUuid: String?
        get() {
            // Rebuilds a negative long as its unsigned value from its high and low 32-bit halves,
            // so -1 becomes 2^64 - 1.
            fun longToUnsignedBigInteger(signed: Long): BigInteger =
                if (signed >= 0) BigInteger.valueOf(signed)
                else BigInteger.valueOf((signed shr 32) and 0xFFFFFFFFL)
                    .shiftLeft(32)
                    .add(BigInteger.valueOf(signed and 0xFFFFFFFFL))

            val uuidMsb: BigInteger = longToUnsignedBigInteger(uuid.mostSignificantBits)
            val uuidLsb: BigInteger = longToUnsignedBigInteger(uuid.leastSignificantBits)
            val bigUuid: BigInteger = uuidMsb.shiftLeft(64).or(uuidLsb)
            // A zero value means emptyUuid, so no GUID is reported.
            return if (bigUuid == BigInteger.ZERO) null
            else bigUuid.toString()
        }

    val formattedCardNumber: String
        get() {
            val fascn: String? = formattedFascn
            if (fascn != null) {
                return fascn
            }
            val guid: String? = formattedUuid
            if (guid != null) {
                return guid
            }
            return "invalid card with neither FASCN nor UUID"
        }

    companion object {
        val emptyUuid = UUID(0, 0)
    }
}
