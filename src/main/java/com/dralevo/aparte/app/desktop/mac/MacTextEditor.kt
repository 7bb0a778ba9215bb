package com.dralevo.aparte.app.desktop.mac

import androidx.compose.runtime.internal.StabilityInferred
import com.dralevo.aparte.feature.settings.TextEditorLauncher
import java.awt.Desktop
import java.io.File

/**
 * The `.txt` edit loop on macOS: the note is written into an edit directory,
 * opened in the default editor (`Desktop.open` by default), and read back
 * later by name.
 *
 * The edit directory is cleared on every open, so the file read back is
 * always the one just written, never a leftover.
 */
@StabilityInferred(parameters = 0)
internal class MacTextEditor(
    private val dir: File,
    private val launch: (File) -> Unit = { Desktop.getDesktop().open(it) },
) : TextEditorLauncher {

    override fun open(name: String, text: String): Boolean {
        // Clearing the directory removes every earlier edit file, so only the latest open can be
        // read back.
        dir.deleteRecursively()
        dir.mkdirs()
        val file = File(dir, name)
        file.writeText(text)
        // A failed launch returns false, but the written file stays until discard or the next
        // open.
        return runCatching { launch(file) }.isSuccess
    }

    // Null when no file of that name is there, such as after discard.
    override fun read(name: String): String? = File(dir, name).takeIf(File::isFile)?.readText()

    override fun discard(name: String) {
        File(dir, name).delete()
    }
}
