/*
 * Declares the JNI functions of the macOS UI helper library and, through bridge, wraps most of
 * them in a UiBridge so callers reach native code only through that interface. bridge checks
 * NativeLibrary.available first and returns null when it is false, so callers must handle a
 * missing bridge instead of calling these functions directly. Each bridge member passes its
 * arguments and result through unchanged to the matching external function, and many calls take a
 * window title to pick their target window.
 */
package com.dralevo.aparte.app.desktop.mac

import com.dralevo.aparte.app.desktop.UiBridge
import com.dralevo.aparte.core.common.NativeLibrary

/**
 * JNI entry points of the native macOS UI helpers; [bridge] exposes them
 * when the native library is available.
 */
internal object MacUiNative {
    /**
     * This has no Kotlin body, and like every external here it throws UnsatisfiedLinkError if it
     * is called before the native library is loaded.
     */
    @JvmStatic external fun start()

    @JvmStatic external fun version(): Int

    @JvmStatic external fun flags(): Int

    /** Fills [out] with colours; returns a count. */
    @JvmStatic external fun colors(out: IntArray): Int

    /** Replace the app menu from a spec. */
    @JvmStatic external fun appMenu(spec: String, windowTitle: String, helpTitle: String)

    @JvmStatic external fun appPlans(title: String)

    @JvmStatic external fun plansRequests(): Int

    @JvmStatic external fun appUpdates(title: String)

    @JvmStatic external fun updatesRequests(): Int

    @JvmStatic external fun sidebarMaterial(windowTitle: String)

    @JvmStatic external fun sidebarMaterialState(windowTitle: String): Int

    @JvmStatic external fun lockZoom(windowTitle: String)

    @JvmStatic external fun lockZoomState(windowTitle: String): Int

    @JvmStatic external fun floatPanel(windowTitle: String)

    @JvmStatic external fun floatPanelState(windowTitle: String): Int

    @JvmStatic external fun floatPanelFlags(windowTitle: String): Int

    @JvmStatic external fun focusPanel(windowTitle: String)

    /** Return focus to wherever it was before [focusPanel]. */
    @JvmStatic external fun restoreFocus()

    /** Dump a window's accessibility tree; read the outcome with [axResult]. */
    @JvmStatic external fun axDump(windowTitle: String)

    /**
     * This may return null, so callers need a null check before they read the result that axDump
     * left behind.
     */
    @JvmStatic external fun axResult(): String?

    @JvmStatic external fun announce(text: String)

    @JvmStatic external fun preferredLanguage(): String?

    fun bridge(): UiBridge? = when {
        // This is checked on every bridge() call, so a null result means no native call is
        // attempted at all.
        !NativeLibrary.available -> null
        else -> object : UiBridge {
            // Each override is an expression body, so its return type follows the external's
            // exactly; version() stays Int, for example.
            override fun start() = MacUiNative.start()
            override fun version() = MacUiNative.version()
            override fun flags() = MacUiNative.flags()
            override fun colors(out: IntArray) = MacUiNative.colors(out)
            // The arguments go on in the same spec, windowTitle, helpTitle order.
            override fun appMenu(spec: String, windowTitle: String, helpTitle: String) =
                MacUiNative.appMenu(spec, windowTitle, helpTitle)
            override fun appPlans(title: String) = MacUiNative.appPlans(title)
            override fun plansRequests() = MacUiNative.plansRequests()
            override fun appUpdates(title: String) = MacUiNative.appUpdates(title)
            override fun updatesRequests() = MacUiNative.updatesRequests()
            override fun sidebarMaterial(windowTitle: String) = MacUiNative.sidebarMaterial(windowTitle)
            override fun sidebarMaterialState(windowTitle: String) = MacUiNative.sidebarMaterialState(windowTitle)
            override fun lockZoom(windowTitle: String) = MacUiNative.lockZoom(windowTitle)
            override fun lockZoomState(windowTitle: String) = MacUiNative.lockZoomState(windowTitle)
            override fun floatPanel(windowTitle: String) = MacUiNative.floatPanel(windowTitle)
            override fun floatPanelState(windowTitle: String) = MacUiNative.floatPanelState(windowTitle)
            override fun focusPanel(windowTitle: String) = MacUiNative.focusPanel(windowTitle)
            override fun restoreFocus() = MacUiNative.restoreFocus()
            override fun announce(text: String) = MacUiNative.announce(text)
            // A null language from native code reaches the bridge's caller unchanged.
            override fun preferredLanguage() = MacUiNative.preferredLanguage()
        }
    }
}
