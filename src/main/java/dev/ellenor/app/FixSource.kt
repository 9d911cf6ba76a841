package dev.ellenor.app

/** A replaceable position feed. */
interface FixSource {
    /** The latest fix at [nowMillis], or null without usable data. */
    fun current(nowMillis: Long): Fix?
}
