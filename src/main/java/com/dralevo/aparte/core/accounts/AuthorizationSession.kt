package com.dralevo.aparte.core.accounts

/**
 * Runs the provider's *own* login protocol and hands back the authorization
 * code it produced. The password, the MFA prompt and the consent screen stay on
 * the provider's page. The session only (a) opens the page and (b) captures the
 * redirect that carries the code.
 *
 * This is the platform seam of the flow; the orchestrator is built above it.
 */
interface AuthorizationSession {

    /** The redirect URI this session captures — handed into the authorization URL. */
    val redirectUri: String

    /**
     * Open the provider's page, where the provider collects credentials and consent.
     */
    fun open(url: String)

    /**
     * Wait for the redirect carrying [state], or give up after [timeoutMs].
     *
     * @return the code, [AuthorizationResult.TimedOut] when [timeoutMs] elapses first,
     * or [AuthorizationResult.Failed] when the provider declined.
     */
    suspend fun await(state: String, timeoutMs: Long): AuthorizationResult

    /** Dismiss the authorization UI if it's still showing (abandoned flow). */
    fun close()
}
