/*
 * Classifies an attachment by the extension of its file name and gives each kind a glyph, a tint
 * from the design system's colours and a localized label to show.
 */
package com.dralevo.aparte.feature.notes

import androidx.compose.runtime.Composable
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac

/** Tipo do anexo, deduzido pela extensão do nome. */
enum class AttachmentKind(val glyph: Glyph) {
    PDF(Glyph.DOCUMENT),
    IMAGE(Glyph.IMAGE),
    VIDEO(Glyph.VIDEO),
    AUDIO(Glyph.WAVEFORM),
    FILE(Glyph.DOCUMENT),
    ;

    @Composable
    fun tint() =
        when (this) {
            PDF -> Mac.colors.red
            IMAGE -> Mac.colors.blue
            VIDEO -> Mac.colors.purple
            AUDIO -> Mac.colors.orange
            FILE -> Mac.colors.secondaryLabel
        }

    val label
        get() =
            when (this) {
                PDF -> NoteStrings.PDF
                IMAGE -> NoteStrings.IMAGE
                VIDEO -> NoteStrings.VIDEO
                AUDIO -> NoteStrings.AUDIO
                FILE -> NoteStrings.FILE
            }

    companion object {
        /**
         * Only the text after the last dot counts, compared in lower case, and a name with no dot
         * gives an empty extension. Anything not matched here or by AudioFiles.accepts becomes
         * FILE: "Scan.PDF" gives PDF, "talk.mp3" gives AUDIO, "notes" gives FILE.
         */
        fun of(name: String): AttachmentKind =
            when (name.substringAfterLast('.', "").lowercase()) {
                "pdf" -> PDF
                "jpg", "jpeg", "png", "heic", "gif", "webp" -> IMAGE
                "mov", "mp4", "m4v" -> VIDEO
                else -> if (AudioFiles.accepts(name)) AUDIO else FILE
            }
    }
}
