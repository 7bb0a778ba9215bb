/*
 * Drives three settings editors through full edit cycles on in-memory folders: built-in
 * customizations, the user's memory file and note templates. Each presenter writes on the world's
 * scope, so every step is followed by waiting on its state flow for the expected result instead of
 * reading it at once. Edits follow a fixed order of calls: start an edit, change the text, then
 * save or cancel. Restore and delete are also two calls, a start that asks and a second call that
 * acts.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.CustomKind
import com.dralevo.aparte.ai.skills.Customizations
import com.dralevo.aparte.ai.skills.MemoryFolder
import com.dralevo.aparte.ai.skills.TemplateLibrary
import com.dralevo.aparte.ai.skills.UserMemory
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class EditorsSettingsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a built-in type and skill are edited, then restored to their defaults`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            val customizations = CustomizationsPresenter(Customizations(MemoryFolder(), MemoryFolder()), w.scope)
            for (kind in listOf(CustomKind.TYPE, CustomKind.SKILL)) {
                // Picks the list that matches the kind, so one loop body checks types and skills
                // alike.
                val entries = { state: CustomizationsUiState -> if (kind == CustomKind.TYPE) state.types else state.skills }
                // Entries load asynchronously, so the state is awaited until a built-in entry
                // exists before one is picked.
                val entry = entries(customizations.state.await { entries(it).any { e -> e.builtIn } }).first { it.builtIn }
                customizations.startEdit(entry)
                // The shipped text is kept so the restored text can later be compared with it.
                val shipped = customizations.state.value.editing!!.text
                customizations.change("$shipped\nKeep it to one line.")
                customizations.save()
                // Waits for both conditions, because the editor can close before the list shows
                // the entry as edited.
                val edited = entries(customizations.state.await { it.editing == null && entries(it).first { e -> e.id == entry.id }.edited })
                    .first { it.id == entry.id }

                // Restoring takes two calls: this one asks, and restore() below acts.
                customizations.startRestore(edited)
                customizations.restore()
                assertTrue(!entries(customizations.state.await { !entries(it).first { e -> e.id == entry.id }.edited }).first { it.id == entry.id }.edited)
                // Reopening the editor after the restore shows that the shipped text came back,
                // not just that the flag was cleared.
                customizations.startEdit(entry)
                assertEquals(shipped, customizations.state.value.editing!!.text)
                // Closes the editor so the next kind in the loop starts with nothing open.
                customizations.cancel()
            }
        }
    }

    @Test
    fun `the memory file is edited in its editor, and a note template is created, changed and deleted`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            val folder = MemoryFolder()
            // The memory is loaded before the presenter is built, so the editor starts from the
            // folder's contents.
            val memory = MemoryPresenter(UserMemory(folder, w.store, w.clock).also { it.load() }, w.store, w.scope)
            memory.startEdit()
            memory.change("Ana leads the budget.")
            // Cancelling changed text asks first; keeping goes back to it.
            memory.cancel()
            // Cancelling dirty text does not close the editor: the state sets discarding and keeps
            // the edit with its changes.
            assertTrue(memory.state.await { it.discarding }.editing!!.dirty)
            memory.keepEditing()
            memory.save()
            memory.state.await { it.editing == null && it.memory.text == "Ana leads the budget." }
            // Saving writes the text to MEMORY.md in the backing folder, not just to the
            // presenter's state.
            assertEquals("Ana leads the budget.", folder.files["MEMORY.md"])

            val templates = NoteTemplatesPresenter(TemplateLibrary(MemoryFolder()), w.scope)
            templates.startNew()
            // The front matter's type becomes the template's name, Standup, and each level-two
            // heading becomes a section, here only Done.
            templates.change("---\ntype: Standup\nsummary: Daily\n---\n# Standup\n\n## Done\n")
            templates.save()
            val saved = templates.state.await { it.editing == null && it.templates.any { t -> t.name == "Standup" } }.templates.first { it.name == "Standup" }
            templates.startEdit(saved.id)
            templates.change(templates.state.value.editing!!.text + "\n## Blocked\n")
            templates.save()
            // Sections are listed in heading order, so appending Blocked gives exactly Done then
            // Blocked.
            assertEquals(listOf("Done", "Blocked"), templates.state.await { t -> t.editing == null && t.templates.first { it.id == saved.id }.sections.size == 2 }
                .templates.first { it.id == saved.id }.sections)
            // Deleting takes two calls, a start that asks and delete() that acts; the template
            // then disappears from the list.
            templates.startDelete(saved.id)
            templates.delete()
            templates.state.await { t -> t.templates.none { it.id == saved.id } }
        }
    }
}
