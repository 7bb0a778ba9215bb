package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.feature.notes.NotePrinter
import com.dralevo.aparte.feature.notes.NoteStrings
import com.dralevo.aparte.feature.notes.PrintDocument

import java.awt.print.PrinterException
import java.awt.print.PrinterJob
import java.text.MessageFormat

import javax.swing.JEditorPane
import javax.swing.text.html.HTMLEditorKit

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * Prints a note's HTML through the system print dialog.
 *
 * The printable pane is built on the UI dispatcher; the dialog and the print
 * run on the IO dispatcher. Nothing is printed unless the dialog is
 * confirmed; a cancelled dialog is not an error.
 */
public class DesktopNotePrinter(
    private val ui: CoroutineDispatcher = Dispatchers.Swing,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val errors: ErrorReports = ErrorReports.shared,
    // Called at print time to get a fresh printer job.
    private val jobs: () -> PrinterJob = { PrinterJob.getPrinterJob() },
) : NotePrinter {
    override suspend fun print(document: PrintDocument) {
        // Swing components are built on the UI dispatcher; the printable has no header and a
        // footer with the page number.
        val printable = withContext(ui) { pane(document).getPrintable(null, MessageFormat("{0}")) }
        withContext(io) {
            val job = jobs()
            // Blank titles, including empty ones, fall back to the untitled label.
            job.jobName = document.title.ifBlank { NoteStrings.UNTITLED }
            job.setPrintable(printable)
            try {
                // A cancelled dialog returns false, so nothing is printed and nothing is reported.
                if (job.printDialog()) job.print()
            } catch (e: PrinterException) {
                // Failures are reported, not rethrown, so print returns normally.
                errors.report(ErrorArea.PRINT, ErrorKind.UNEXPECTED)
            }
        }
    }

    companion object {
        /** The HTML of [document] in a read-only editor pane. */
        fun pane(document: PrintDocument) = JEditorPane().apply {
            editorKit = HTMLEditorKit()
            isEditable = false
            text = document.html
        }
    }
}
