/*
 * Compares two strings by building a NaturalKey for each with the same case setting and ordering
 * by those keys.
 */
package com.bravazo.sharedlibrary

import com.NaturalKey

/**
 * Natural order of names: runs of digits compare as numbers, so "Album 2" sorts before
 * "Album 10". Without caseSensitive, letters compare ignoring case.
 */
class NASort(private val caseSensitive: Boolean) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        NaturalKey(a, caseSensitive, null, false).compareTo(NaturalKey(b, caseSensitive, null, false))
}
