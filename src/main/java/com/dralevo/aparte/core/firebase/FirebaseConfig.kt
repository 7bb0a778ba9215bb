package com.dralevo.aparte.core.firebase

/**
 * The Firebase configuration: project identifiers plus [measurementId] and
 * [apiSecret] for analytics. Every field defaults to empty.
 */
data class FirebaseConfig(
    val apiKey: String = "",
    val projectId: String = "",
    val appId: String = "",
    val measurementId: String = "",
    val apiSecret: String = "",
) {
    /** Structured flags configured? */
    val flags: Boolean get() = apiKey.isNotBlank() && projectId.isNotBlank() && appId.isNotBlank()

    /** Analytics configured? Needs both the measurement id and the secret. */
    val analytics: Boolean get() = measurementId.isNotBlank() && apiSecret.isNotBlank()
}
