package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import java.util.Locale

/** A text held open in an external editor, remembering exactly what was handed
  * off so only the user’s edit counts as a change. */
class ExternalText(
    private val launcher: TextEditorLauncher,
    private val analytics: Analytics = NoOpAnalytics,
) {
    private var name: String? = null
    private var seen: String? = null

    /** Hands [text] to the external editor as `<slug>.txt`. The file is pinned
      * only if the editor actually opened. */
    fun open(base: String, fallback: String, text: String): Boolean {
        // Clears any earlier file first, so a failed open leaves nothing pinned and no stale
        // baseline behind.
        close()
        val file = fileName(base, fallback)
        // A launcher that throws counts the same as one that reports failure.
        val ok = runCatching { launcher.open(file, text) }.getOrDefault(false)
        if (!ok) {
            // Removes whatever a failed open may have left under this name; an error here is
            // ignored.
            runCatching { launcher.discard(file) }
            analytics.track(AnalyticsEvent.AppError(ErrorArea.EDITOR, ErrorKind.UNEXPECTED))
            return false
        }
        name = file
        seen = normalize(text)
        return true
    }

    /** The markdown the user wrote, or null when unchanged since [open]. */
    fun pickUp(): String? {
        val file = name ?: return null
        // An unreadable file reads as no change and stays pinned.
        val text = runCatching { launcher.read(file) }.getOrNull() ?: return null
        val normalized = normalize(text)
        // Comparing normalized text means a save that only adds a BOM or CRLF endings is not
        // reported as an edit.
        if (normalized == seen) return null
        // Moving the baseline means each edit is returned once, not on every later call.
        seen = normalized
        return normalized
    }

    /** Deletes the file and unpins it. */
    fun close() {
        val file = name ?: return
        // State is cleared before the delete, so a throwing discard still unpins the file.
        name = null
        seen = null
        runCatching { launcher.discard(file) }
    }

    companion object {
        private const val MAX_NAME = 60

        /** `<the base, slugged>.txt`. A base without letters or digits
          * slugs to nothing, and [fallback] names the file instead. */
        fun fileName(base: String, fallback: String): String {
            // "Weekly Review: Q3" becomes "weekly-review-q3". The trim after take drops a dash
            // left by the 60-character cut.
            val slug = base.lowercase(Locale.ROOT)
                .map { if (it.isLetterOrDigit()) it else '-' }
                .joinToString("")
                .split('-')
                .filter { it.isNotEmpty() }
                .joinToString("-")
                .take(MAX_NAME)
                .trim('-')
                .ifEmpty { fallback }
            return "$slug.txt"
        }

        /** Drops a leading byte order mark and turns CRLF line endings into
          * LF, the rewrites an editor may make when saving. */
        fun normalize(text: String): String =
            text.removePrefix("\uFEFF").replace("\r\n", "\n")
    }
}
