package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.notes.NoteExport

import java.io.File

import javax.swing.SwingUtilities

/**
 * Saves a note to a file the user picks. The picker is injectable; when it
 * returns null nothing is written.
 */
public class DesktopNoteExport(
    private val choose: (String) -> File? = { DesktopExport.chooseFile(it, DesktopExport.NOTE_TITLE) },
) : NoteExport {
    // Runs on the event-dispatch thread; the call itself returns at once.
    override fun save(name: String, text: String) {
        SwingUtilities.invokeLater {
            // The picker gets the sanitized name; a null result ends the task without writing
            // anything.
            val file = choose(DesktopExport.safeName(name)) ?: return@invokeLater
            DesktopExport.write(file, text)
        }
    }
}
