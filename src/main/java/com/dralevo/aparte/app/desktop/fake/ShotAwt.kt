package com.dralevo.aparte.app.desktop.fake

import java.awt.Desktop
import java.awt.Frame
import java.awt.Window
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fronts and places the app's windows for screenshots. */
open class ShotAwt {
    /** Asks the OS for foreground, then raises the windows with the given titles. */
    open suspend fun front(titles: List<String>) = withContext(Dispatchers.Main) {
        // Foreground requests can throw where unsupported; the failure is ignored so the windows
        // are still raised.
        runCatching { Desktop.getDesktop().requestForeground(true) }
        titles.mapNotNull { title -> window(title) }.forEach { it.toFront() }
    }

    /** Sizes the `title` window to fit within the `over` window and places it over that window. */
    open suspend fun place(title: String, over: String, height: Int, width: Int? = null, margin: Int? = null) =
        withContext(Dispatchers.Main) {
            // Does nothing if either window is not showing.
            val window = window(title) ?: return@withContext
            val base = window(over) ?: return@withContext
            // Never wider than the base: a 1000-wide window over an 800-wide base gets 800.
            val wide = minOf(width ?: window.width, base.width)
            val tall = minOf(height, base.height)
            window.setSize(wide, tall)
            // Centred over the base window, or against its right edge inset by `margin`.
            val x = if (margin == null) base.x + (base.width - wide) / 2
                    else base.x + base.width - wide - margin
            window.setLocation(x, base.y + (base.height - tall) / 2)
        }

    /**
     * Only a showing Frame matches; with duplicate titles the first one found wins.
     */
    private fun window(title: String): Window? =
        Window.getWindows().firstOrNull { it.isShowing && it is Frame && it.title == title }

    companion object : ShotAwt()
}
