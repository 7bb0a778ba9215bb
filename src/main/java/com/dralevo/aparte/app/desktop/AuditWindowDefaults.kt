package com.dralevo.aparte.app.desktop

/** Default and minimum size of the audit log window. */
object AuditWindowDefaults {
    /**
     * The default size, 1280×860, is larger than the minimum of 1040×600 in both dimensions.
     */
    const val WIDTH = 1280
    const val HEIGHT = 860
    const val MIN_WIDTH = 1040
    const val MIN_HEIGHT = 600
}
