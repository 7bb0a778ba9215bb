/*
 * Checks the meeting notes presenter against a real database from Store: it saves a meeting's
 * context and prep, adds a note while recording and deletes that note. After each action the
 * presenter's state flow is awaited, because the saves finish on the store's scope rather than
 * before the call returns. Following the meeting again with a live anchor switches the presenter
 * into recording mode.
 */
package com.dralevo.aparte.feature.meeting

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class NotesPresenterTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a meeting's notes keep its context and prep, a timestamped note, and lose a deleted note`(): Unit = runBlocking {
        Store(dir).use { store ->
            val id = store.meeting("Budget review", 1 to "We approved the budget", 2 to "I'll send the numbers")
            val prepSaved = MutableStateFlow(0)
            // The clock is fixed at 5000 ms, and the callback counts prep saves in a flow so the
            // test can await the count.
            val presenter = NotesPresenter(store.notes, store.meetings, { 5_000L }, store.scope, onPrepSaved = { prepSaved.update { it + 1 } })

            presenter.follow(id)
            assertTrue(presenter.state.value.contextEditable)
            presenter.editContext()
            presenter.saveContext("Quarterly budget with finance")
            presenter.editPrep()
            presenter.savePrep("Bring last quarter's numbers")
            val saved = presenter.state.await { it.context != null && it.prep != null }
            assertEquals("Quarterly budget with finance", saved.context)
            assertEquals("Bring last quarter's numbers", saved.prep)
            assertFalse(saved.editingContext || saved.editingPrep)
            // The prep is reported once its write returns, which may be after the screen shows it.
            assertEquals(1, prepSaved.await { it > 0 })

            // While recording, a new note takes the clock's time and the context locks.
            presenter.follow(id, liveAnchor = { 2_500L })
            assertFalse(presenter.state.value.contextEditable)
            presenter.startNew()
            assertTrue(presenter.save("Ask Bruno for the sheet"))
            val note = presenter.state.await { it.notes.isNotEmpty() }.notes.single()
            assertEquals("Ask Bruno for the sheet", note.text)
            // The anchor comes from liveAnchor, not from the fixed 5000 ms clock.
            assertEquals(2_500L, note.anchorMs)
            // The note leads to the segment spoken at that moment.
            val segments = store.meetings.segments(id)
            // Store.meeting places segment i at i*2000 ms, so 2500 ms falls inside the second
            // segment, which runs from 2000 to 3500.
            assertEquals(segments[1].id, note.jumpTo)

            // Deletion takes two steps: askDelete marks the note and confirmDelete removes it,
            // after which the deleting mark must be clear.
            presenter.askDelete(note.id)
            presenter.confirmDelete()
            presenter.state.await { it.notes.isEmpty() && it.deleting == null }
            // Checked in the repository as well, so the removal has to reach the database and not
            // just the screen state.
            assertTrue(store.notes.notes(id).isEmpty())
        }
    }
}
