/*
 * Checks ChatAttachments and AttachmentChips together. Three paths are added in one call: the
 * chips show one file as being read and two as refused. Once the pending read completes, take
 * returns the readable text and empties the list. The fake LocalFiles holds notes.txt back on a
 * CompletableDeferred, so the test decides exactly when that read finishes.
 */
package com.dralevo.aparte.ui.assistant

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import com.dralevo.aparte.core.documents.FileKind
import com.dralevo.aparte.core.documents.FileProblem
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.documents.LocalFiles
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ChatAttachmentsTest {
    /**
     * Completed by the test later, which releases the notes.txt read.
     */
    private val notes = CompletableDeferred<ByteArray>()

    // Picked files by path; the notes stay unread until the test lets them through.
    private val disk = object : LocalFiles {
        override suspend fun pick() = null
        // scan.pdf reports 30 MiB, that is 31,457,280 bytes, and is refused as too big. Every
        // other file reports 12 bytes.
        override suspend fun size(path: String) = if (path.endsWith("scan.pdf")) 30L * 1024 * 1024 else 12L
        // Reading notes.txt suspends until the test completes notes. Every other file returns
        // twelve zero bytes at once.
        override suspend fun bytes(path: String) = if (path.endsWith("notes.txt")) notes.await() else ByteArray(12)
    }

    @Test
    fun fileIsShownWhilePendingAndRefusedWhenTooLargeOrOfAnUnusableKind() = runComposeUiTest {
        // On the Unconfined dispatcher, the read starts inside add and runs until it suspends on
        // notes.
        val attachments = ChatAttachments(disk, FileReader(), CoroutineScope(Dispatchers.Unconfined))
        setContent {
            ProvideMacTheme(MacTheme.of(dark = false, family = FontFamily.Default)) {
                AttachmentChips(attachments.state.collectAsState().value, attachments::remove, attachments::toggleImage)
            }
        }
        // add reports true even though two of the three files are refused.
        assertTrue(attachments.add(listOf("/docs/notes.txt", "/docs/scan.pdf", "/docs/setup.exe")))

        // Each chip's content description is the file name, a comma, then its status or problem
        // text.
        onNodeWithContentDescription("notes.txt, ${AttachStrings.READING}").assertExists()
        onNodeWithContentDescription("scan.pdf, ${AttachStrings.problem(FileProblem.TOO_BIG, FileKind.PDF)}").assertExists()
        onNodeWithContentDescription("setup.exe, ${AttachStrings.problem(FileProblem.UNSUPPORTED, null)}").assertExists()
        // The reading flag stays true while notes.txt is pending.
        assertTrue(attachments.reading)

        notes.complete("Agenda: budget".encodeToByteArray())
        // waitUntil polls until the completed read has cleared the reading flag.
        waitUntil { !attachments.reading }
        // Only the readable file is taken, with its decoded text. Taking also clears every chip,
        // the refused ones included.
        val sent = attachments.take()
        assertEquals(listOf("notes.txt" to "Agenda: budget"), sent.map { it.name to it.text })
        assertEquals(emptyList(), attachments.state.value)
    }
}
