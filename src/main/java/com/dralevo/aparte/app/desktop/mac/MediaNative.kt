package com.dralevo.aparte.app.desktop.mac

/**
 * The media JNI: open / duration / position / play-state / play / pause /
 * seek / close, with positions as seconds.
 */
internal object MediaNative {
    /** Open a media file; returns a handle for the calls below. */
    @JvmStatic external fun open(path: String): Long

    /**
     * All calls below take the handle returned by open; after close that handle must not be used
     * again.
     */
    @JvmStatic external fun duration(id: Long): Double

    @JvmStatic external fun position(id: Long): Double

    @JvmStatic external fun playing(id: Long): Int

    @JvmStatic external fun play(id: Long)

    @JvmStatic external fun pause(id: Long)

    @JvmStatic external fun seek(id: Long, seconds: Double)

    @JvmStatic external fun close(id: Long)
}
