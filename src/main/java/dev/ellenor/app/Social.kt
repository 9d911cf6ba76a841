package dev.ellenor.app

import java.security.MessageDigest

/**
 * A stable, shareable rider id derived from a device id. Truncated
 * SHA-256 in an 8-character base32 alphabet without 0/O/1/I.
 */
fun friendCodeOf(deviceId: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray())
    val alphabet = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
    // 256 is divisible by 32, so every symbol is equally likely. The 8 symbols come from the first
    // 8 digest bytes, 5 bits each.
    return (0 until 8).map { alphabet[(digest[it].toInt() and 0xFF) % alphabet.length] }.joinToString("")
}

/**
 * Matches the same 32 symbols as the alphabet, uppercase only.
 */
fun isFriendCode(s: String): Boolean = s.matches(Regex("[2-9A-HJ-NP-Z]{8}"))
