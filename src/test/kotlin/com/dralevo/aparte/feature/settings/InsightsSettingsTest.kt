/*
 * Checks that the insights presenter stores the chosen model, mode, interval and limit, and
 * derives an hourly token estimate from them. The estimate needs both a connection and a recorded
 * meeting. Without them the pane reports itself unavailable and the estimate is null. Each setter
 * writes on its own, so the test waits until all four values are back in the state.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.InsightMode
import com.dralevo.aparte.ai.skills.InsightSettings
import com.dralevo.aparte.ai.skills.ModelChoice
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class InsightsSettingsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the model, mode, interval and limit are stored, and the hourly estimate follows them`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            val insights = InsightsPresenter(w.store, w.store, w.meetings, w.scope)
            insights.refresh()
            // With no connection and no meeting yet, the pane is unavailable and gives no
            // estimate.
            assertNull(insights.state.await { !it.available }.hourTokens)
            val connection = w.connection()
            w.meeting()
            // A refresh is needed after adding the connection and the meeting, or the pane keeps
            // its first reading.
            insights.refresh()
            insights.state.await { it.available && it.rate != null }

            val choice = ModelChoice(connection.id, "local-model")
            insights.setMode(InsightMode.AUTOMATIC)
            insights.setModel(choice)
            insights.setInterval(30)
            insights.setLimit(10)
            val set = insights.state.await { it.mode == InsightMode.AUTOMATIC && it.limit == 10 && it.intervalS == 30 && it.model == choice }
            assertEquals(InsightMode.AUTOMATIC, set.mode)
            // The model is stored under the model key in its string form, choice.value.
            assertEquals(choice.value, w.store.get(InsightSettings.MODEL))
            // 6,008 characters over ten minutes are 3,004 in a five-minute window, plus the 2,000 of the
            // prompt: 2,502 tokens a call, ten calls an hour.
            assertEquals(25_020, set.hourTokens)
            insights.setLimit(40)
            // Raising the limit to 40 gives 2,502 × 40 = 100,080. A 30-second interval would allow
            // 120 calls an hour, so the limit, not the interval, sets how many calls are counted.
            assertEquals(100_080, insights.state.await { it.limit == 40 }.hourTokens)
        }
    }
}
