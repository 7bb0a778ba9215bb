package com.dralevo.aparte.app.desktop

/** One display's visible area in desktop space: its bounds less the menu bar and the dock. */
data class ScreenArea(val x: Int, val y: Int, val width: Int, val height: Int)
