/*
 * Checks that the assistant presenter copies a meeting's transcript and saves it as a text file
 * through a MeetingExport supplied by the test. The file name is the meeting title with .txt,
 * which DesktopExport.safeName leaves as it is. The text has a header line and then one line per
 * speaker turn, with one speaker's consecutive sentences joined.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.app.desktop.DesktopExport
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class MeetingExportTest {
    @TempDir
    lateinit var dir: File

    /** What the presenter hands the platform: the copied text, and the file it saves. */
    private class Exported : MeetingExport {
        /**
         * Deferreds let the test wait for platform calls that the presenter makes asynchronously;
         * a second call does not replace the first value.
         */
        val copied = CompletableDeferred<String>()
        val saved = CompletableDeferred<Pair<String, String>>()
        override fun copy(text: String) { copied.complete(text) }
        override fun save(suggestedName: String, text: String) { saved.complete(suggestedName to text) }
    }

    @Test
    fun `the transcript is copied and saved as a text file named after the meeting`(): Unit = runBlocking {
        Store(dir).use { store ->
            Ai(store).use { ai ->
                val id = store.meeting("Budget review", 1 to "We approved the budget.", 1 to "It grows ten percent.", 2 to "I'll send the numbers.")
                val export = Exported()
                val presenter = ai.assistant(export)
                presenter.copyTranscript(id)
                presenter.exportTranscript(id)
                // Each wait times out after 5 seconds if the presenter never calls the platform.
                val copied = withTimeout(5_000) { export.copied.await() }
                val (name, saved) = withTimeout(5_000) { export.saved.await() }
                assertEquals("Budget review.txt", name)
                // The desktop's save dialog proposes that name, its extension as asked.
                assertEquals(name, DesktopExport.safeName(name))
                // The copy and the saved file carry the same text.
                assertEquals(copied, saved)
                val lines = copied.lines().filter { it.isNotBlank() }
                // The header starts with the meeting title and a separator.
                assertTrue(lines.first().startsWith("Budget review · "))
                // One line per turn: the first speaker's two sentences together, then the second's.
                assertEquals(3, lines.size)
                assertTrue(lines[1].startsWith("[") && lines[1].endsWith("We approved the budget. It grows ten percent."))
                assertTrue(lines[2].endsWith("I'll send the numbers."))
            }
        }
    }
}
