package com.dralevo.aparte.core.accounts

/** A failure with a meaning the caller can branch on and a stable id for the UI to render. */
enum class AccountError(val id: String) {
    CANCELLED("cancelled"),
    DENIED("denied"),
    CALENDAR_NOT_GRANTED("calendar_not_granted"),
    ADMIN_APPROVAL("admin_approval"),
    TIMEOUT("timeout"),
    NETWORK("network"),
    NO_MAILBOX("no_mailbox"),
    RECONNECT("reconnect"),
    RATE_LIMITED("rate_limited"),
    OTHER("other");

    companion object {
        // Codes that, anywhere in the error or its description, mean an administrator must approve the app.
        private val ADMIN = listOf("AADSTS65001", "AADSTS90094", "AADSTS90095", "admin_policy_enforced")

        /**
         * Maps an OAuth error and its description to an [AccountError]. TIMEOUT, NETWORK and
         * RATE_LIMITED never come from here, and anything unmatched, including two nulls, is
         * OTHER.
         */
        fun of(error: String?, description: String? = null): AccountError {
            val text = "${error.orEmpty()} ${description.orEmpty()}"
            return when {
                // Checked first, so an admin code wins even when the error is access_denied or
                // consent_required.
                ADMIN.any { text.contains(it, ignoreCase = true) } -> ADMIN_APPROVAL
                error == "cancelled" -> CANCELLED
                error == "access_denied" || error == "consent_required" -> DENIED
                error == "invalid_grant" || error == "interaction_required" -> RECONNECT
                text.contains("MailboxNotEnabledForRESTAPI", ignoreCase = true) -> NO_MAILBOX
                else -> OTHER
            }
        }
    }
}
