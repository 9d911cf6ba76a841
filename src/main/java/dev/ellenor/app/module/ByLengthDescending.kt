/*
 * Orders strings longest first. Strings of equal length compare equal.
 */
package dev.ellenor.app.module

internal class ByLengthDescending : java.util.Comparator<String> {
    override fun compare(a: String, b: String) = b.length.compareTo(a.length)
}
