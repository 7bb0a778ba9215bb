package com.dralevo.aparte.ui.designsystem

/**
 * Test tag for resize handles.
 */
object ResizeHandleTags {
    /**
     * Tests locating handles by this string must change with it.
     */
    const val HANDLE = "resize-handle"
}
