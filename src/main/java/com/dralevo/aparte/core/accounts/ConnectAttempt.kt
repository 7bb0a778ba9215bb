package com.dralevo.aparte.core.accounts

/**
 * An in-flight connection: the authorization page is about to be, or has been,
 * opened by the [session]; the UI now owns the cancel affordance.
 */
class ConnectAttempt internal constructor(
    val provider: AccountProvider,
    /** The authorization URL the session opens. */
    val url: String,
    private val session: AuthorizationSession,
    private val complete: suspend () -> ConnectResult,
) {
    /**
     * Open the authorization page at [url].
     */
    fun open() = session.open(url)

    /**
     * Stop the authorization session.
     */
    fun cancel() = session.close()

    /** Wait for the redirect and complete the connection. */
    suspend fun finish(): ConnectResult = complete()
}
