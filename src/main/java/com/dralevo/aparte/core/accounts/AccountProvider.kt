package com.dralevo.aparte.core.accounts

/**
 * The endpoints and scopes that differ between Google and Microsoft.
 */
enum class AccountProvider(
    val id: String,
    val authorizeUrl: String,
    val tokenUrl: String,
    /** Null means there is no server-side revocation to perform. */
    val revokeUrl: String?,
    /** The scope whose presence on a token means calendar access was actually granted. */
    val calendarScope: String,
    val scopes: List<String>,
) {
    GOOGLE(
        id = "google",
        authorizeUrl = "https://accounts.google.com/o/oauth2/v2/auth",
        tokenUrl = "https://oauth2.googleapis.com/token",
        revokeUrl = "https://oauth2.googleapis.com/revoke",
        calendarScope = "https://www.googleapis.com/auth/calendar.readonly",
        scopes = listOf("https://www.googleapis.com/auth/calendar.readonly"),
    ),
    /**
     * With no revokeUrl, Microsoft grants are never revoked on the server. Its scopes include
     * openid, so [openId] is true only here. [grants] also accepts a short name like
     * Calendars.Read by its last path segment.
     */
    MICROSOFT(
        id = "microsoft",
        authorizeUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
        tokenUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/token",
        revokeUrl = null,
        calendarScope = "https://graph.microsoft.com/Calendars.Read",
        scopes = listOf(
            "openid",
            "profile",
            "email",
            "offline_access",
            "https://graph.microsoft.com/Calendars.Read",
        ),
    );

    /** Whether this provider can revoke a grant on the server. */
    val revocable: Boolean get() = revokeUrl != null

    /** Whether `openid` is among the requested scopes. */
    val openId: Boolean
        get() = "openid" in scopes

    /** Whether [granted] contains [scope], either in full or by its last path segment, ignoring case. */
    fun grants(granted: Set<String>, scope: String = calendarScope): Boolean =
        granted.any { it.equals(scope, ignoreCase = true) || it.equals(scope.substringAfterLast('/'), true) }

    companion object {
        /** The Microsoft consumer tenant id. */
        const val PERSONAL_TENANT = "9188040d-6c67-4c5b-b112-36a304b66dad"

        /**
         * Unlike AccountState.of, an unknown id gives null rather than a fallback.
         */
        fun of(id: String): AccountProvider? = entries.firstOrNull { it.id == id }
    }
}
