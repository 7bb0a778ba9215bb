package com.dralevo.aparte.app.desktop

/**
 * The editor window's default geometry.
 */
object EditorWindowDefaults {
    /** Default window width. */
    const val WIDTH = 1120

    /** Default window height. */
    const val HEIGHT = 780

    /** Smallest width the window may be resized to. */
    const val MIN_WIDTH = 820

    /** Smallest height the window may be resized to. */
    const val MIN_HEIGHT = 560
}
