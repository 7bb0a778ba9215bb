package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.feature.meeting.MeetingExport
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import javax.swing.SwingUtilities

/** Copies, saves and opens a meeting's text on the desktop: the clipboard, a save dialog, the browser. */
class DesktopExport : MeetingExport {
    override fun copy(text: String) {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }

    override fun save(suggestedName: String, text: String) {
        SwingUtilities.invokeLater {
            val file = chooseFile(safeName(suggestedName), MEETING_TITLE) ?: return@invokeLater
            write(file, text)
        }
    }

    override fun open(url: String) {
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    companion object {
        val MEETING_TITLE: String get() = localized("Exportar transcrição", "Export Transcript")
        val NOTE_TITLE: String get() = localized("Exportar nota", "Export Note")

        /** The caller's file name, with its extension, without the characters a file system refuses. */
        fun safeName(name: String): String =
            name.replace(Regex("""[/\\:*?"<>|\n\r\t]"""), " ").trim().ifEmpty { "Aparte" }

        /** The save dialog, on the event thread; null when cancelled. */
        fun chooseFile(name: String, title: String): File? {
            val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
            dialog.file = name
            dialog.isVisible = true
            val chosen = dialog.directory?.let { directory -> dialog.file?.let { File(directory, it) } }
            dialog.dispose()
            return chosen
        }

        fun write(file: File, text: String) = file.writeText(text)
    }
}
