package com.dralevo.aparte.app.desktop.mac

import androidx.compose.runtime.internal.StabilityInferred
import com.dralevo.aparte.feature.notes.AudioClip
import com.dralevo.aparte.feature.notes.NoteAudio
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The desktop note-audio seam over [MacAudioClip]. [files] resolves the
 * audio file of a page, or null when there is none, in which case nothing
 * is opened; the clip itself is opened on [io].
 */
@StabilityInferred(parameters = 0)
internal class MacNoteAudio(
    private val files: suspend (pageId: Long, name: String) -> File?,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : NoteAudio {

    override suspend fun open(pageId: Long, name: String): AudioClip? {
        // The file lookup runs on the caller's context; only the native open moves to io.
        val file = files(pageId, name) ?: return null
        // The file check and native calls in MacAudioClip.open run on io, not on the caller's
        // dispatcher.
        return withContext(io) { MacAudioClip.open(file) }
    }
}
