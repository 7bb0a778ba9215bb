package com.dralevo.aparte.core.accounts

/** A random opaque URL-safe token. */
object RandomTokens {
    /**
     * bytes is the raw input length, not the length of the encoded token.
     */
    fun create(bytes: Int = 16): String = Base64Url.encode(Entropy.bytes(bytes))
}
