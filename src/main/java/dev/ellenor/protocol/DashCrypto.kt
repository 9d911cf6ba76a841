/*
 * Holds one random AES-256 session key per instance. It sends the key to the peer once inside an
 * RSA-encrypted handshake frame, then uses it for every encrypt and decrypt call. Messages travel
 * as a 16-byte IV followed by CBC ciphertext, the same layout that decrypt splits apart.
 */
package dev.ellenor.protocol

import java.math.BigInteger
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Canal chiffré AES, la clé de session étant enveloppée en RSA. */
class DashCrypto(private val random: SecureRandom = SecureRandom()) {
    /** Clé AES-256 de session (32 octets), tirée au hasard. */
    val sessionKey: ByteArray = ByteArray(32).also { random.nextBytes(it) }
    private val keySpec = SecretKeySpec(sessionKey, "AES")

    /** SSID + clé, chiffré RSA (PKCS1 v1.5) avec la clé publique donnée. */
    fun wrapSessionKey(ssid: String, modulusHex: String, exponentHex: String): ByteArray {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(RSAPublicKeySpec(BigInteger(modulusHex, 16), BigInteger(exponentHex, 16)))
            as RSAPublicKey
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        rsa.init(Cipher.ENCRYPT_MODE, key)
        // PKCS1 v1.5 fits at most the modulus length minus 11 bytes. With a 2048-bit key that
        // leaves 213 bytes for the UTF-8 SSID beside the 32-byte key; longer input makes doFinal
        // throw.
        return rsa.doFinal(ssid.toByteArray(Charsets.UTF_8) + sessionKey)
    }

    /** Trame de poignée de main portant la clé de session enveloppée. */
    fun handshakeFrame(ssid: String, modulusHex: String, exponentHex: String): ByteArray =
        Frame.encode(listOf(Tlv(0x08, 0, wrapSessionKey(ssid, modulusHex, exponentHex))))

    /** IV aléatoire + AES-CBC/PKCS5. */
    fun encrypt(plain: ByteArray): ByteArray {
        // A fresh IV on each call means equal plaintexts give different outputs.
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(iv))
        return iv + cipher.doFinal(plain)
    }

    fun decrypt(ivAndCipher: ByteArray): ByteArray {
        // At least one byte must follow the 16-byte IV; shorter input raises
        // IllegalArgumentException.
        require(ivAndCipher.size > 16) { "message chiffré trop court" }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(ivAndCipher, 0, 16))
        return cipher.doFinal(ivAndCipher, 16, ivAndCipher.size - 16)
    }
}
