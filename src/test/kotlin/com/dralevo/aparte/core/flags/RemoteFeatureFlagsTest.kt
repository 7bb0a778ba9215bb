package com.dralevo.aparte.core.flags

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.core.firebase.Firebase
import com.dralevo.aparte.core.firebase.FirebaseConfig
import com.dralevo.aparte.core.firebase.FirebaseInstallations
import com.dralevo.aparte.core.firebase.RemoteConfigSource
import com.dralevo.aparte.core.storage.Drivers
import com.dralevo.aparte.core.storage.SqlAssistantStore
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class RemoteFeatureFlagsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `flags come from the remote config body and fall back to their defaults when it fails`() = runTest {
        val driver = Drivers.file(File(dir, "notebook.db").path)
        val settings = SqlAssistantStore(driver, Dispatchers.IO)
        var up = true
        val engine = MockEngine { request ->
            val json = headersOf(HttpHeaders.ContentType, "application/json")
            when {
                !up -> respondError(HttpStatusCode.ServiceUnavailable)
                request.url.encodedPath.endsWith("/installations") ->
                    respond("""{"fid":"fid-1","refreshToken":"r","authToken":{"token":"t","expiresIn":"604800s"}}""", headers = json)
                else -> respond("""{"entries":{"calendar_enabled":"false","beta_enabled":"off","other":"1"},"state":"UPDATE"}""", headers = json)
            }
        }
        val config = FirebaseConfig(apiKey = "key", projectId = "aparte", appId = "1:2:web:3")
        val http = Firebase.http(engine)
        val source = RemoteConfigSource(config, FirebaseInstallations(config, settings, http), http, "1.0", "macos")

        up = false
        // The flags' own loading runs here and is stopped before the databases close.
        val scope = CoroutineScope(backgroundScope.coroutineContext + Job())
        val other = Drivers.file(File(dir, "other.db").path)
        val offline = RemoteFeatureFlags(SqlAssistantStore(other, Dispatchers.IO), scope, emptyList())
        val failing = RemoteFeatureFlags(settings, scope, listOf(source))
        assertFalse(failing.refresh())
        assertEquals(FeatureFlag.CALENDAR.default, failing.enabled(FeatureFlag.CALENDAR))
        assertEquals(FeatureFlag.BETA.default, offline.enabled(FeatureFlag.BETA))

        up = true
        assertTrue(failing.refresh())
        assertFalse(failing.enabled(FeatureFlag.CALENDAR))
        assertFalse(failing.enabled(FeatureFlag.BETA))
        assertEquals(FeatureFlag.FOLDER_MEMORY.default, failing.enabled(FeatureFlag.FOLDER_MEMORY))
        assertEquals("false", settings.get(RemoteFeatureFlags.CACHE + FeatureFlag.CALENDAR.key))
        scope.coroutineContext.job.cancelAndJoin()
        (driver as JdbcSqliteDriver).close()
        (other as JdbcSqliteDriver).close()
    }
}
