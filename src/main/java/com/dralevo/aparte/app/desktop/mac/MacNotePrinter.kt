package com.dralevo.aparte.app.desktop.mac

import androidx.compose.runtime.internal.StabilityInferred
import com.dralevo.aparte.core.common.NativeLibrary
import com.dralevo.aparte.feature.notes.NotePrinter
import com.dralevo.aparte.feature.notes.NoteStrings
import com.dralevo.aparte.feature.notes.PrintDocument
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the native print dialog through the bridge, or, when the bridge is
 * unavailable or doesn't show the dialog, hands the document to [fallback].
 */
@StabilityInferred(parameters = 0)
internal class MacNotePrinter(
    private val fallback: NotePrinter,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val native: () -> Boolean = { NativeLibrary.available },
) : NotePrinter {

    override suspend fun print(document: PrintDocument) {
        val presented = withContext(io) {
            // The && short-circuits, so show is never called when native() is false; only a result
            // of 1 counts as shown.
            native() &&
                PrintNative.show(document.html.encodeToByteArray(), title(document)) == 1
        }
        // The fallback runs back on the caller's context, both when the bridge is unavailable and
        // when show returns anything but 1.
        if (!presented) fallback.print(document)
    }

    companion object {

        /** The document's title as bytes, or the untitled label when the title is blank. */
        private fun title(document: PrintDocument): ByteArray =
            document.title.ifBlank { NoteStrings.UNTITLED }.encodeToByteArray()

        /**
         * Renders [document] to [file] as PDF; true when the bridge reports
         * success.
         */
        fun pdf(document: PrintDocument, file: File): Boolean {
            // Unlike print, this loads the library itself and doesn't check native availability
            // first.
            NativeLibrary.load()
            // HTML, title and path all go to the bridge as UTF-8 bytes.
            return PrintNative.pdf(
                document.html.encodeToByteArray(),
                title(document),
                file.absolutePath.encodeToByteArray(),
            ) == 1
        }
    }
}
