package com.dralevo.aparte.core.accounts

/** Starts an authorization session for a [ReturnPage]. */
interface AuthorizationBrowser {
    /**
     * A null result means no session was started, and callers must handle it.
     */
    suspend fun start(page: ReturnPage): AuthorizationSession?
}
