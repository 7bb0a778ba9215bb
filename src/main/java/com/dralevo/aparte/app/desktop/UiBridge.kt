package com.dralevo.aparte.app.desktop

/**
 * Members without a body must be implemented; the others default to doing nothing, 0, -1 or null,
 * so a bridge may leave them out.
 */
interface UiBridge {
    fun start()
    fun version(): Int
    fun flags(): Int
    fun colors(out: IntArray): Int
    fun appMenu(spec: String, windowTitle: String, helpTitle: String)
    /** Routes the Plans menu entry onto a sidebar item addressed by its visible title. */
    fun appPlans(title: String) {}
    /** Times the Plans menu entry has asked to open. */
    fun plansRequests(): Int = 0
    /** Routes the "Check for Updates…" menu entry onto a sidebar item. */
    fun appUpdates(title: String) {}
    /** Times the updates entry has asked to open. */
    fun updatesRequests(): Int = 0
    fun sidebarMaterial(windowTitle: String)
    fun sidebarMaterialState(windowTitle: String): Int
    fun announce(text: String)
    /** The preferred language the OS reports, or null when unknown. */
    fun preferredLanguage(): String? = null
    /** Stops the addressed window from zooming. */
    fun lockZoom(windowTitle: String) {}
    /** The state of the zoom lock, or `-1` when unavailable. */
    fun lockZoomState(windowTitle: String): Int = -1
    /** Makes the window float above everything else. */
    fun floatPanel(windowTitle: String) {}
    /** Gives focus to the addressed panel. */
    fun focusPanel(windowTitle: String) {}
    /**
     * -1 when unavailable, the same convention as lockZoomState.
     */
    fun floatPanelState(windowTitle: String): Int = -1
    /** Hands focus back to whatever was active before the panel opened. */
    fun restoreFocus() {}
}
