package com.dralevo.aparte.app.desktop.mac

import androidx.compose.runtime.internal.StabilityInferred
import com.dralevo.aparte.core.common.NativeLibrary
import com.dralevo.aparte.feature.notes.AudioClip
import java.io.File

/**
 * Plays back an audio file through the native media bridge.
 * [open] probes the duration up front and returns null for a missing or
 * unplayable file. After [close] every control is a no-op.
 */
@StabilityInferred(parameters = 0)
internal class MacAudioClip private constructor(
    private val id: Long,
    override val durationMs: Long,
) : AudioClip {

    private var closed = false

    /**
     * The bridge reports position in seconds, so 1.5 becomes 1500 ms; a closed clip reports 0.
     */
    override fun positionMs(): Long = if (closed) 0 else (MediaNative.position(id) * 1000).toLong()

    override fun playing(): Boolean = !closed && MediaNative.playing(id) == 1

    override fun play() {
        if (!closed) MediaNative.play(id)
    }

    override fun pause() {
        if (!closed) MediaNative.pause(id)
    }

    override fun seek(positionMs: Long) {
        // The target is clamped to the clip and sent in seconds, so 2500 ms becomes 2.5.
        if (!closed) MediaNative.seek(id, positionMs.coerceIn(0, durationMs) / 1000.0)
    }

    override fun close() {
        // A second close returns here, so the native handle is closed only once.
        if (closed) return
        closed = true
        MediaNative.close(id)
    }

    companion object {
        /** Opens [file] for playback, or null when it can't be played back. */
        fun open(file: File): MacAudioClip? {
            if (!NativeLibrary.available || !file.isFile) return null
            NativeLibrary.load()
            val id = MediaNative.open(file.absolutePath)
            // An id of 0 means the bridge could not open the file.
            if (id == 0L) return null
            val duration = (MediaNative.duration(id) * 1000).toLong()
            // A zero or negative duration counts as unplayable, and the opened handle is closed
            // before returning null.
            if (duration <= 0L) {
                MediaNative.close(id)
                return null
            }
            return MacAudioClip(id, duration)
        }
    }
}
