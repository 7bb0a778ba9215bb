package com.dralevo.aparte.core.sync

// Asks the platform who the device's account is.
interface CloudIdentity {
    suspend fun user(): CloudSession

    companion object {
        // "AVAILABLE <user>" or "OFFLINE" or "NOT_ENTITLED"; unknown falls to UNAVAILABLE,
        // and so does AVAILABLE without a user.
        fun parse(text: String?): CloudSession {
            // Null gives no parts and blank gives one empty part; both fall to UNAVAILABLE.
            val parts = text?.trim()?.split(' ') ?: emptyList()
            val account = CloudAccount.entries.firstOrNull { it.name == parts.firstOrNull() }
                ?: return CloudSession(CloudAccount.UNAVAILABLE)
            val user = parts.getOrNull(1)?.takeIf { it.isNotBlank() }
            return if (account != CloudAccount.AVAILABLE || user == null) {
                // "NOT_ENTITLED x" keeps NOT_ENTITLED and drops x; "AVAILABLE" alone becomes
                // UNAVAILABLE.
                CloudSession(if (account == CloudAccount.AVAILABLE) CloudAccount.UNAVAILABLE else account)
            } else CloudSession(account, user)
        }
    }
}
