/*
 * Tests account disconnection and the loopback listener used for OAuth redirects. In the first
 * test, an account sits in an encrypted SQLite database and its tokens in an in-memory secret
 * store. Disconnecting while the mock HTTP engine fails removes the account but queues the
 * revocation and keeps the tokens. Going online and retrying sends the revocation and clears both
 * the queue and the tokens. The other two tests start a LoopbackAuthorization session, call its
 * redirect URI over HttpURLConnection, and check which request completes await.
 */
package com.dralevo.aparte.core.accounts

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.core.secrets.MemorySecretStore
import com.dralevo.aparte.core.storage.EncryptedDatabase
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respondOk
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.io.TempDir

class AccountServiceTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a saved account is disconnected offline and its revocation is queued, then sent`() = runBlocking {
        val driver = EncryptedDatabase.open(File(dir, "notebook.db").path, ByteArray(32) { 4 })
        val repository = SqlAccountRepository(driver, Dispatchers.IO)
        val tokens = AccountTokens(MemorySecretStore())
        var online = false
        val revoked = mutableListOf<String>()
        // While offline, the mock engine throws IOException, which is the failure the service
        // sees. Once online, it records each requested URL and answers 200.
        val engine = MockEngine { request ->
            if (!online) throw IOException("offline")
            revoked += request.url.toString()
            respondOk()
        }
        val service = AccountService(OAuthClient(AccountClients.of("google-app", "", ""), engine), null, tokens, repository)
        val account = Account("acc-1", AccountProvider.GOOGLE, "ana@example.com", "ana@example.com", scopes = setOf("calendar"))
        // The account row and its tokens are stored separately, in the repository and the token
        // store.
        repository.save(account)
        tokens.save(account.secretRef, StoredTokens(refresh = "refresh-1", access = "access-1", expiresAt = Long.MAX_VALUE))
        assertEquals(listOf("ana@example.com"), repository.accounts().map { it.email })

        val result = service.disconnect("acc-1")

        assertEquals(DisconnectResult(AccountProvider.GOOGLE, false, true), result)
        // The local account is gone even though the revocation request failed.
        assertNull(repository.account("acc-1"))
        val pending = repository.revocations().single()
        assertEquals(AccountProvider.GOOGLE, pending.provider)
        // The tokens stay under the queued entry's secretRef, so the refresh token is still
        // available when the revocation is retried.
        assertEquals("refresh-1", tokens.load(pending.secretRef)?.refresh)

        online = true
        // Retrying with the engine online must send exactly one revocation request, then drop the
        // queue entry and its tokens.
        service.retryRevocations()
        assertEquals(listOf("https://oauth2.googleapis.com/revoke"), revoked)
        assertTrue(repository.revocations().isEmpty())
        assertNull(tokens.load(pending.secretRef))
        (driver as JdbcSqliteDriver).close()
    }

    @Test
    fun `the loopback listener hands back the code of the redirect that carries its state`() = runBlocking {
        // openUrl does nothing, so no browser is launched; the test makes the redirect requests
        // itself.
        val session = LoopbackAuthorization(openUrl = {}).start(ReturnPage("en", "Aparte", "Done", "Failed"))
        // await runs in its own coroutine while the requests below are made; it waits at most
        // 10,000 ms for the matching redirect.
        val result = async { session.await("state-1", 10_000) }
        // The blocking HTTP calls run on the IO dispatcher so runBlocking's thread stays free for
        // the awaiting coroutine.
        withContext(Dispatchers.IO) {
            // Another state and another path are answered and passed over.
            assertEquals(400, status("${session.redirectUri}?state=other&code=wrong"))
            assertEquals(404, status(session.redirectUri.replace("/callback", "/favicon.ico")))
            // The code is percent-encoded in the query and must come back decoded as "the code".
            assertEquals(200, status("${session.redirectUri}?state=state-1&code=the%20code"))
        }
        assertEquals(AuthorizationResult.Code("the code"), result.await())
        session.close()
    }

    @Test
    fun `a connection that sends nothing leaves the listener waiting for the redirect`() = runBlocking {
        val session = LoopbackAuthorization(openUrl = {}).start(ReturnPage("en", "Aparte", "Done", "Failed"))
        // finally closes the session whether await returns or throws.
        val result = async { try { session.await("state-1", 20_000) } finally { session.close() } }
        withContext(Dispatchers.IO) {
            // A browser may open a connection ahead of the request and send nothing on it.
            Socket(LoopbackAuthorization.HOST, URI(session.redirectUri).port).use {
                assertEquals(200, status("${session.redirectUri}?state=state-1&code=the%20code"))
            }
        }
        assertEquals(AuthorizationResult.Code("the code"), result.await())
    }

    /**
     * Returns the HTTP status of a GET to url, then disconnects.
     */
    private fun status(url: String): Int =
        (URI(url).toURL().openConnection() as java.net.HttpURLConnection).run { responseCode.also { disconnect() } }
}
