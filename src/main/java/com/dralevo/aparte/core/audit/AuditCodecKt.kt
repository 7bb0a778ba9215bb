@file:JvmName("AuditCodecKt")

package com.dralevo.aparte.core.audit

/** Lowercase hex string of this byte array. */
fun ByteArray.hex(): String =
    joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }

/** Hex SHA-256 of this UTF-8 string. */
fun sha256Hex(text: String): String =
    AuditCodec.sha256(text.encodeToByteArray()).hex()

/** Hex SHA-256 of these bytes. */
fun sha256Hex(bytes: ByteArray): String = AuditCodec.sha256(bytes).hex()
