package com.dralevo.aparte.app.desktop.mac

/** JNI into the macOS print bridge. */
internal object PrintNative {
    /**
     * Text passes as byte arrays, so the caller chooses the encoding.
     */
    @JvmStatic external fun show(html: ByteArray, title: ByteArray): Int

    /** Renders [html] to a PDF at [path]. */
    @JvmStatic external fun pdf(html: ByteArray, title: ByteArray, path: ByteArray): Int
}
