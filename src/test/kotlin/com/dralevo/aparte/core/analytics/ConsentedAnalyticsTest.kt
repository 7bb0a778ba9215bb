/*
 * Checks that ConsentedAnalytics drops events until the user consents and afterwards sends them
 * tagged with the install id. The preferences live in a SQL-backed store on a test dispatcher, so
 * work queued on that dispatcher runs only when runCurrent is called. Events tracked before
 * consent are not replayed once consent is given.
 */
package com.dralevo.aparte.core.analytics

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.core.storage.Drivers
import com.dralevo.aparte.core.storage.SqlAssistantStore
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalCoroutinesApi::class)
class ConsentedAnalyticsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `events pass the consent gate only after consent`() = runTest {
        val driver = Drivers.file(File(dir, "notebook.db").path)
        // The store's dispatcher shares the test scheduler, so its queued work runs only when the
        // scheduler is advanced.
        val preferences = AnalyticsPreferences(SqlAssistantStore(driver, StandardTestDispatcher(testScheduler)))
        preferences.choose(false)
        val sent = mutableListOf<Pair<AnalyticsEvent, String>>()
        val analytics = ConsentedAnalytics(
            preferences,
            backgroundScope,
            listOf(AnalyticsSink { event, context -> sent += event to context.installId }),
            context = { id -> AnalyticsContext("1.0", BuildType.DEV, AnalyticsChannel.DIRECT, AnalyticsPlatform.LINUX, "6", "en", id) },
        )

        analytics.track(AnalyticsEvent.RecordingStarted)
        // runCurrent runs the queued work, so the refusal and the first event are handled before
        // the second event and the check.
        runCurrent()
        analytics.track(AnalyticsEvent.RecordingStarted)
        assertTrue(sent.isEmpty())

        preferences.choose(true)
        // Running the pending work lets the consent reach the gate before the next event is
        // tracked.
        runCurrent()
        analytics.track(AnalyticsEvent.RecordingStarted)
        val installId = preferences.current().installId
        // Only the event tracked after consent is sent; the two earlier ones do not appear.
        assertEquals(listOf<Pair<AnalyticsEvent, String?>>(AnalyticsEvent.RecordingStarted to installId), sent)
        (driver as JdbcSqliteDriver).close()
    }
}
