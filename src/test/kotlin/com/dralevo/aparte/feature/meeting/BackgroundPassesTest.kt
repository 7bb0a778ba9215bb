/*
 * Checks the watchers that react to recording state changes. Once a meeting goes from Recording to
 * Done, speaker naming finishes on it and the wrap-up writes its cards. A meeting that starts
 * recording with a context but no title gets a title from that context. One states flow drives all
 * three watchers, and a fixed clock keeps their timestamps stable.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.ContextNaming
import com.dralevo.aparte.ai.skills.MeetingWrapUp
import com.dralevo.aparte.ai.skills.SpeakerNaming
import com.dralevo.aparte.ai.skills.SpeakerNamingResult
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.session.RecordingState
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class BackgroundPassesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `an ended meeting gets name suggestions and its wrap-up, and a recording one a title from its context`(): Unit = runBlocking {
        Store(dir).use { store ->
            Ai(store).use { ai ->
                ai.connect()
                // The fixed clock is shared by the naming and context passes.
                val clock = { 10_000L }
                val a = store.assistant
                // Turns on AI speaker naming; the naming pass below relies on it.
                store.assistant.set("names.ai", "true")
                val states = MutableStateFlow<RecordingState>(RecordingState.Idle)
                val naming = NamingWatcher(states, SpeakerNaming(store.meetings, a, a, a, ai.providers, clock, ai.format), store.meetings, store.scope)
                naming.start()
                WrapUpWatcher(states, MeetingWrapUp(ai.engine, store.meetings, a, a, a), store.scope).start()
                ContextNamingWatcher(states, ContextNaming(store.meetings, a, a, a, ai.providers, clock, ai.format), store.scope).start()

                val ended = store.meeting("Sync", 1 to "Hi, I'm Ana from finance.", 2 to "Hello Ana, Bruno here.")
                // Recording and then Done in a row is the end of a meeting that the watchers react
                // to.
                states.value = RecordingState.Recording(ended)
                states.value = RecordingState.Done(ended)
                val status = naming.status.await { it[ended] is NamingStatus.Finished }.getValue(ended)
                // The pass asked the model: it found names or none, and neither failed nor skipped.
                val result = assertIs<NamingStatus.Finished>(status).result
                // Either outcome counts, since the model may find names or none.
                assertTrue(result is SpeakerNamingResult.Suggested || result == SpeakerNamingResult.NoneFound)
                // Once naming has finished, its suggestions are available for the ended meeting.
                assertTrue(naming.observe(ended).await { true }.available)
                // The wrap-up skills write their cards for the ended meeting.
                a.observeMessages(ended).await { it.isNotEmpty() }

                // Created with a context but no title, so ContextNaming has a title to fill in.
                val live = store.meetings.create(20_000L, LanguageHint.EN, context = "Hiring sync for the design role")
                states.value = RecordingState.Recording(live)
                val title = withTimeout(5_000) {
                    var title: String? = null
                    // Polls storage every 20 ms until a title appears, for at most 5 seconds.
                    while (title == null) { delay(20); title = store.meetings.meeting(live)?.title }
                    title
                }
                assertNotNull(title)
                assertEquals(false, title.isBlank())
            }
        }
    }
}
