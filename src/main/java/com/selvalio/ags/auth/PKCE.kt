/*
 * Makes PKCE values for an OAuth2 code flow: random verifier and state strings, plus a challenge
 * that is the SHA-256 of the verifier, all as unpadded, unwrapped URL-safe base64; the challenge
 * sent must come from the same verifier later exchanged.
 */
package com.selvalio.ags.auth

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

// PKCE cho OAuth2 code flow: verifier + challenge = base64url(sha256(verifier)).
object PKCE {

    /** Chuỗi ngẫu nhiên base64url (cắt padding). */
    private fun randomBase64URL(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        SecureRandom().nextBytes(bytes)
        return base64URL(bytes)
    }

    /**
     * 48 random bytes encode to exactly 64 characters, inside PKCE's 43–128 range.
     */
    fun verifier(): String = randomBase64URL(48)

    /**
     * 24 bytes give a 32-character value.
     */
    fun state(): String = randomBase64URL(24)

    fun challenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8))
        // The 32-byte digest becomes 43 characters once padding is dropped.
        return base64URL(digest)
    }

    private fun base64URL(data: ByteArray): String =
        Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
