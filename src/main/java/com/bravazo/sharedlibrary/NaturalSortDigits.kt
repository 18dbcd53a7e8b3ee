/*
 * Rewrites only the leading run of superscript digits, each by its index in SUPERSCRIPTS; a later
 * superscript, or a name without a leading one, comes back unchanged.
 */
package com.bravazo.sharedlibrary

/**
 * Digit normalizing for the natural sort: a name that starts with superscript digits, such as
 * "²nd floor", sorts as if they were plain digits.
 */
class NaturalSortDigits {
    companion object {
        private const val SUPERSCRIPTS = "⁰¹²³⁴⁵⁶⁷⁸⁹"

        /** The name with its leading run of superscript digits turned into ASCII digits. */
        @JvmStatic
        fun normalizeLeadingSuperscriptDigits(s: String): String {
            var end = 0
            while (end < s.length && SUPERSCRIPTS.indexOf(s[end]) >= 0)
                end++
            if (end == 0)
                return s
            val out = StringBuilder(s.length)
            for (i in 0 until end)
                // Index equals digit value: '²' is at 2, so '0' + 2 gives '2'.
                out.append('0' + SUPERSCRIPTS.indexOf(s[i]))
            return out.append(s, end, s.length).toString()
        }
    }
}
