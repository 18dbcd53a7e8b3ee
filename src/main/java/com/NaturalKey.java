package com;

import com.bravazo.sharedlibrary.NaturalSortDigits;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sort key for names: folders come first, then segments are compared pairwise. For example,
 * "file2" sorts before "file10" because digit cores of length 1 sort before length 2.
 */
public final class NaturalKey implements Comparable<NaturalKey> {
    // Token kinds for natural ordering:
    // - LITERAL: compare lexicographically (already lowercased unless case-sensitive)
    // - NUMBER: compare numerically; then tie-break by leading-zero count
    static final class Seg {
        final boolean isNum;
        final String text;     // for literal
        final String digits;   // for number: digits without leading zeros (numeric core)
        final int zeroes;      // number of leading zeros in the original token
        final int numLen;      // length of the digits core (no leading zeros)
        Seg(String text){ this.isNum=false; this.text=text; this.zeroes=0; this.numLen=-1; this.digits=null; }
        Seg(String digitsNoZeros, int numLen, int zeroes){ this.isNum=true; this.text=null; this.digits=digitsNoZeros; this.numLen=numLen; this.zeroes=zeroes; }
    }

    final String original; // unnormalized input
    final List<Seg> segs;
    public Object image;
    public boolean folder;

    public NaturalKey(String s, boolean caseSensitive, Object image, boolean folder) {
        this.original = s;
        // Tokens are built from the normalized text, while original keeps the input unchanged.
        String normalized = NaturalSortDigits.normalizeLeadingSuperscriptDigits(s);
        this.segs = tokenize(normalized, caseSensitive);
        this.image = image;
        this.folder = folder;
    }

    private static List<Seg> tokenize(String s, boolean caseSensitive) {
        ArrayList<Seg> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                // count leading zeros
                int j = i;
                while (j < n && s.charAt(j)=='0') j++;
                // For example, "007x" gives zeros=2 and core "7". An all-zero run such as "000"
                // gives an empty core with length 0.
                int k = j, zeros = j - i;
                // read the core digits until first non-digit
                while (k < n) {
                    char d = s.charAt(k);
                    if (d < '0' || d > '9') break;
                    k++;
                }
                // core is substring(j, k) (may be empty if all zeros)
                String core = (k > j) ? s.substring(j, k) : "";
                int coreLen = k - j; // without leading zeros
                out.add(new Seg(core, coreLen, zeros));
                i = k;
            } else {
                // literal chunk: read until next digit or end
                int k = i;
                while (k < n) {
                    char d = s.charAt(k);
                    if (d >= '0' && d <= '9') break;
                    k++;
                }
                String lit = s.substring(i, k);
                // Lowercasing uses Locale.ROOT so the order does not change with the device
                // locale, as it would for dotless i.
                if (!caseSensitive) lit = lit.toLowerCase(Locale.ROOT);
                out.add(new Seg(lit));
                i = k;
            }
        }
        return out;
    }

    @Override
    public int compareTo(NaturalKey o) {
        // folders before files
        if (this.folder && !o.folder) return -1;
        if (!this.folder && o.folder) return 1;

        // Only the common prefix of segments is compared here; any length difference decides
        // afterwards.
        int m = Math.min(this.segs.size(), o.segs.size());
        for (int idx = 0; idx < m; idx++) {
            Seg a = this.segs.get(idx), b = o.segs.get(idx);

            // numeric vs numeric
            if (a.isNum && b.isNum) {
                // 1) compare by digit-length of cores (numeric magnitude of non-uniform widths)
                if (a.numLen != b.numLen) {
                    // Cores carry no leading zeros, so a longer core is always the larger number.
                    // Nothing is parsed, so long digit runs cannot overflow.
                    return Integer.compare(a.numLen, b.numLen);
                }
                // 2) equal length: lexicographic compare (valid within same length)
                int cmp = a.digits.compareTo(b.digits);
                if (cmp != 0) return cmp;

                // 3) same value: fewer leading zeros sorts first (uniform width!)
                int totalA = a.numLen + a.zeroes;
                int totalB = b.numLen + b.zeroes;
                if (totalA != totalB) {
                    return Integer.compare(totalA, totalB);
                }
                // continue to next segment
                continue;
            }

            // literal vs literal
            if (!a.isNum && !b.isNum) {
                // String.compareTo orders by UTF-16 code units, so with case sensitivity uppercase
                // letters sort before lowercase.
                int cmp = a.text.compareTo(b.text);
                if (cmp != 0) return cmp;
                // equal → continue
                continue;
            }

            // type mismatch: numbers before letters
            return a.isNum ? -1 : 1;
        }
        // prefix rule: shorter sorts first
        return Integer.compare(this.segs.size(), o.segs.size());
    }
}
