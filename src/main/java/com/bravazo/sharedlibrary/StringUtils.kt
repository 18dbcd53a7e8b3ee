package com.bravazo.sharedlibrary

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Static helpers for file names, plus the string and number extensions the metadata reader uses.
 */
class StringUtils {
    companion object {
        // A date and time in a file name, such as IMG_20230415_123045.jpg, PXL_20230415_123045123.jpg
        // or Screenshot_2023-04-15-12-30-45.png: year, month, day, then hours, minutes, seconds.
        private val DATE_TIME = Regex("(?<!\\d)((?:19|20)\\d{2})[-_.]?(\\d{2})[-_.]?(\\d{2})[-_ T.]?(\\d{2})[-_.:]?(\\d{2})[-_.:]?(\\d{2})")

        /** The name without its last extension; a name whose only dot leads it is kept whole. */
        @JvmStatic
        fun removeFileExtension(name: String?): String? {
            if (name == null)
                return null
            val dot = name.lastIndexOf('.')
            return if (dot > 0) name.substring(0, dot) else name
        }

        /**
         * The date and time a file name carries, read in the device's time zone, or null when it
         * carries none or an impossible one.
         */
        @JvmStatic
        fun extractDateTimeFromFilename(name: String?): Date? {
            if (name == null)
                return null
            for (match in DATE_TIME.findAll(name)) {
                val (y, mo, d, h, mi, s) = match.destructured
                val month = mo.toInt()
                val day = d.toInt()
                if (month !in 1..12 || day !in 1..31 || h.toInt() > 23 || mi.toInt() > 59 || s.toInt() > 59)
                    continue
                val calendar = Calendar.getInstance()
                calendar.isLenient = false
                calendar.clear()
                calendar.set(y.toInt(), month - 1, day, h.toInt(), mi.toInt(), s.toInt())
                try {
                    return calendar.time
                } catch (_: IllegalArgumentException) {
                    // A day past the month's end, such as 20230231.
                }
            }
            return null
        }
    }
}

/** The text without surrounding white space and one pair of surrounding quotes. */
fun String.unquote(): String {
    val text = trim()
    if (text.length >= 2 && (text.startsWith('"') && text.endsWith('"') || text.startsWith('\'') && text.endsWith('\'')))
        return text.substring(1, text.length - 1).trim()
    return text
}

/** Each word with its first letter upper case and the rest lower case, except words with digits. */
fun String.titleCaseSmart(): String =
    split(' ').joinToString(" ") { word ->
        if (word.any { it.isDigit() }) word
        else word.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) }
    }

/** At most that many decimals, without trailing zeros: 2.80 gives "2.8", 50.0 gives "50". */
fun Double.smartFormat(decimals: Int = 6): String {
    if (isNaN() || isInfinite())
        return toString()
    return BigDecimal.valueOf(this).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
