package com.dralevo.aparte.app.desktop

/** Window actions: close, minimize, zoom and full screen. */
interface WindowControl {
    fun close()

    fun minimize()

    fun toggleZoom()

    fun toggleFullScreen()
}
