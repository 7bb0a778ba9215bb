package com.dralevo.aparte.core.accounts

import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.secrets.SecretRef
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Connects, tokens, refreshes, and removes accounts.
 *
 * Each account has its own lock so two refreshes can never hand back different tokens. The
 * authorization page is opened through `AuthorizationBrowser`; without one, nothing can connect.
 */
class AccountService internal constructor(
    private val oauth: OAuthClient,
    private val browser: AuthorizationBrowser?,
    private val tokens: AccountTokens,
    private val repository: AccountRepository,
    private val clock: WallClock = SystemWallClock,
    private val activity: AccountActivity = AccountActivity { _, _, _ -> },
    private val forget: suspend (String) -> Unit = {},
    private val timeoutMs: Long = TIMEOUT_MS,
) {
    // Guards only the locks map, which is never pruned and keeps one Mutex per uid seen.
    private val guard = Mutex()
    private val locks = mutableMapOf<String, Mutex>()

    /** Whether this platform can do OAuth at all. */
    val supported: Boolean get() = browser != null

    /** Whether this provider can be used here *right now*. */
    fun available(provider: AccountProvider): Boolean = browser != null && oauth.available(provider)

    /** Starts a flow and returns the attempt; finishing it waits for the authorization result. */
    suspend fun begin(provider: AccountProvider, page: ReturnPage, reconnect: Account? = null): ConnectAttempt {
        val browser = browser ?: throw AccountException(AccountError.OTHER)
        // Checked before browser.start so no session is opened for an unusable provider.
        if (!oauth.available(provider)) throw AccountException(AccountError.OTHER)
        val session = browser.start(page) ?: throw AccountException(AccountError.OTHER)
        val request = AuthorizationRequest(
            provider = provider,
            redirectUri = session.redirectUri,
            pkce = Pkce.create(),
            state = RandomTokens.create(),
            nonce = if (provider.openId) RandomTokens.create() else null,
            loginHint = reconnect?.email,
        )
        val url = oauth.authorizationUrl(request)
        return ConnectAttempt(
            provider = provider,
            url = url,
            session = session,
            complete = { complete(request, session) },
        )
    }

    /** Suspends until this attempt completes. */
    private suspend fun complete(request: AuthorizationRequest, session: AuthorizationSession): ConnectResult {
        var result = try {
            when (val outcome = session.await(request.state, timeoutMs)) {
                is AuthorizationResult.Code -> connect(request, outcome.code)
                is AuthorizationResult.Failed -> ConnectResult.Failed(AccountError.of(outcome.error, outcome.description))
                AuthorizationResult.TimedOut -> ConnectResult.Failed(AccountError.TIMEOUT)
            }
        } catch (e: AccountException) {
            // An AccountException becomes a failed result; any other throwable still closes the
            // session before it propagates.
            ConnectResult.Failed(e.error)
        } catch (e: Throwable) {
            session.close()
            throw e
        }
        session.close()
        return result
    }

    private suspend fun connect(request: AuthorizationRequest, code: String): ConnectResult {
        val provider = request.provider
        val grant = oauth.exchange(request, code)
        // An empty scope list in the grant counts as the provider's full requested scopes before
        // the grants check.
        val granted = grant.scopes.ifEmpty { provider.scopes.toSet() }
        if (!provider.grants(granted)) return ConnectResult.Failed(AccountError.CALENDAR_NOT_GRANTED)

        val identity = identify(request, grant) ?: return ConnectResult.Failed(AccountError.OTHER)
        val existing = repository.find(provider, identity.subject)
        val now = clock.epochMillis()
        // Reconnecting an existing identity reuses its uid, so its lock, secretRef and createdAt
        // carry over; only a new identity gets a fresh "acc-" uid.
        val uid = existing?.uid ?: "acc-${RandomTokens.create(12)}"
        val account = Account(
            uid = uid,
            provider = provider,
            subject = identity.subject,
            email = identity.email,
            displayName = identity.name ?: existing?.displayName,
            tenant = identity.tenant,
            type = identity.type,
            scopes = granted,
            state = AccountState.ACTIVE,
            secretRef = existing?.secretRef ?: SecretRef("account-$uid"),
            consentAt = now,
            createdAt = existing?.createdAt ?: now,
            syncedAt = existing?.syncedAt,
        )
        // Takes the same per-account lock as accessToken, so a refresh running at the same moment
        // cannot interleave its load and save with this one.
        lock(uid).withLock {
            // When the grant carries no refresh token, keep the one we had.
            val previous = existing?.let { tokens.load(it.secretRef) }
            tokens.save(
                account.secretRef,
                StoredTokens(grant.refreshToken ?: previous?.refresh, grant.accessToken, grant.expiresAt, granted.sorted()),
            )
        }
        repository.save(account)
        activity.record(account, AccountPurpose.CONNECT, "")
        // The flag is true only when no account with this identity existed before.
        return ConnectResult.Connected(account, existing == null)
    }

    private suspend fun identify(request: AuthorizationRequest, grant: TokenGrant): Identity? = when (request.provider) {
        AccountProvider.MICROSOFT -> {
            val audience = oauth.clientId(AccountProvider.MICROSOFT) ?: return null
            val token = grant.idToken ?: return null
            val claims = IdTokens.parse(token) ?: return null
            // The audience is the configured client id, and the nonce is set only for openId
            // providers.
            if (!IdTokens.valid(claims, audience, request.nonce, clock.epochMillis())) return null
            val tenant = claims.tenant ?: return null
            val subject = claims.objectId ?: claims.subject ?: return null
            val email = claims.preferredUsername ?: claims.email ?: return null
            Identity(
                subject = "$tenant:$subject",
                email = email,
                name = claims.name,
                tenant = tenant,
                // Microsoft's tenant for personal (consumer) accounts.
                type = if (tenant == "9188040d-6c67-4c5b-b112-36a304b66dad") AccountType.PERSONAL else AccountType.WORK,
            )
        }
        AccountProvider.GOOGLE -> oauth.googleEmail(grant.accessToken)?.let { email ->
            Identity(subject = email.lowercase(), email = email)
        }
    }

    /**
     * An access token, refreshed first when it is about to expire or [refresh] is set.
     */
    suspend fun accessToken(account: Account, refresh: Boolean = false): String = lock(account.uid).withLock {
        if (account.state == AccountState.RECONNECT) throw AccountException(AccountError.RECONNECT)
        val stored = tokens.load(account.secretRef) ?: throw reconnect(account)
        val cached = stored.access
        // Serves the cached token only while it has more than EARLY_MS of life left; with
        // expiresAt 1_000_000 it is reused until now reaches 940_000, then refreshed.
        if (!refresh && cached != null && stored.expiresAt - EARLY_MS > clock.epochMillis()) return@withLock cached

        val refresh = stored.refresh ?: throw reconnect(account)
        val grant = try {
            oauth.refresh(account.provider, refresh)
        } catch (error: AccountException) {
            // A RECONNECT from the provider is persisted through reconnect(), so later calls fail
            // at the state check without loading tokens.
            if (error.error == AccountError.RECONNECT) throw reconnect(account)
            throw error
        }
        val scopes = grant.scopes.ifEmpty { stored.scopes.toSet() }
        tokens.save(
            account.secretRef,
            StoredTokens(grant.refreshToken ?: refresh, grant.accessToken, grant.expiresAt, scopes.sorted()),
        )
        grant.accessToken
    }

    // Saves the state first, then hands back the exception for the caller to throw.
    private suspend fun reconnect(account: Account): AccountException {
        repository.setState(account.uid, AccountState.RECONNECT, AccountError.RECONNECT.id)
        return AccountException(AccountError.RECONNECT)
    }

    /**
     * Removes the account and all its local secrets, and makes a best effort at revoking it.
     */
    suspend fun disconnect(uid: String): DisconnectResult {
        val account = repository.account(uid) ?: return DisconnectResult(null, false, false)
        val stored = tokens.load(account.secretRef)
        // Prefer revoking the refresh token; fall back to the access token.
        val token = stored?.refresh ?: stored?.access
        var revoked = false
        var deferred = false
        if (account.provider.revocable && token != null) {
            try {
                revoked = oauth.revoke(account.provider, token)
            } catch (error: AccountException) {
                // Only a refresh token is kept for a later revoke; an access-only account is not
                // deferred.
                if (error.error == AccountError.NETWORK && stored?.refresh != null) {
                    // Keep the token locally, under its own ref, until we can revoke it.
                    val ref = SecretRef("account-revoke-${RandomTokens.create(12)}")
                    tokens.save(ref, StoredTokens(stored.refresh))
                    repository.addRevocation(account.provider, ref, clock.epochMillis())
                    deferred = true
                }
            }
        }
        // Local secrets and the record are removed whatever the revoke outcome.
        tokens.delete(account.secretRef)
        repository.remove(uid)
        forget(uid)
        activity.record(account, AccountPurpose.DISCONNECT, "")
        return DisconnectResult(account.provider, revoked, deferred)
    }

    /** Retries revocations that had to wait for the network. */
    suspend fun retryRevocations() {
        for (pending in repository.revocations()) {
            val stored = tokens.load(pending.secretRef)
            val token = stored?.refresh
            if (token != null) {
                try {
                    oauth.revoke(pending.provider, token)
                } catch (error: AccountException) {
                    // A network failure stops the whole pass and leaves this entry and all later
                    // ones for the next retry; any other error falls through and drops the entry.
                    if (error.error == AccountError.NETWORK) return
                }
            }
            // Entries whose stored token is gone are dropped too.
            tokens.delete(pending.secretRef)
            repository.removeRevocation(pending.id)
        }
    }

    /** Revokes the tokens of every revocable account, ignoring failures. */
    suspend fun revokeAll() {
        for (account in repository.accounts()) {
            if (!account.provider.revocable) continue
            val stored = tokens.load(account.secretRef) ?: continue
            val token = stored.refresh ?: stored.access ?: continue
            runCatching { oauth.revoke(account.provider, token) }
        }
    }

    suspend fun secretRefs(): List<SecretRef> = repository.secretRefs()

    /** The per-account lock, created on first use. */
    private suspend fun lock(uid: String): Mutex = guard.withLock { locks.getOrPut(uid) { Mutex() } }

    /** The OAuth client id configured for [provider], if any. */
    fun clientId(provider: AccountProvider): String? = oauth.clientId(provider)

    /**
     * Where a tenant administrator can approve this app. Null for Google.
     */
    fun adminConsentUrl(provider: AccountProvider): String? = when (provider) {
        AccountProvider.MICROSOFT -> oauth.clientId(provider)?.let {
            "https://login.microsoftonline.com/common/adminconsent?client_id=$it"
        }
        AccountProvider.GOOGLE -> null
    }

    companion object {
        /** How long a connect attempt waits for the authorization result. */
        const val TIMEOUT_MS = 600_000L
        private const val EARLY_MS = 60_000L
    }
}
