package dev.ellenor.app

/** Un ami : son code ami et son nom. */
data class Contact(val code: String, val name: String)
