/*
 * Makes PKCE pairs: create base64url-encodes 32 Entropy bytes as the verifier, and of
 * base64url-encodes Entropy.sha256 of the verifier's bytes as its challenge.
 */
package com.dralevo.aparte.core.accounts

/** A PKCE verifier/challenge pair (`S256`). */
data class Pkce(val verifier: String, val challenge: String) {

    companion object {
        fun create(): Pkce {
            val verifier = Base64Url.encode(Entropy.bytes(32))
            return of(verifier)
        }

        fun of(verifier: String): Pkce = Pkce(
            verifier = verifier,
            challenge = Base64Url.encode(Entropy.sha256(verifier.encodeToByteArray())),
        )

        const val METHOD = "S256"
    }
}
