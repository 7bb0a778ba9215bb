package com.dralevo.aparte.app.desktop

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JComponent

/**
 * Makes a window see-through.
 *
 * The window has to be clear end to end, and that takes three layers, each of which defaults to
 * opaque:
 *
 *  - the AWT peer;
 *  - the Swing panes;
 *  - the Skia surface Compose renders into.
 *
 * All three are reached through internal API, so any failure leaves the window opaque.
 */
internal object Translucency {
    private val clear = Color(0, 0, 0, 0)

    /** Clears the peer, the Swing panes and the Skia layers; false when any of them is out of reach. */
    fun apply(window: Window): Boolean = runCatching {
        // The peer is only reachable through AWT's internal component accessor.
        val components = Class.forName("sun.awt.AWTAccessor")
            .getMethod("getComponentAccessor").invoke(null)
        // getPeer gives null while the window has no peer yet, and nothing is changed then.
        val peer = Class.forName("sun.awt.AWTAccessor\$ComponentAccessor")
            .getMethod("getPeer", Component::class.java)
            .invoke(components, window) ?: return false

        // Written straight to the field because Window.setBackground rejects a translucent colour
        // on a decorated window.
        Component::class.java.getDeclaredField("background")
            .apply { isAccessible = true }.set(window, clear)

        // The peer keeps its own background and opacity, separate from the component's field.
        Class.forName("java.awt.peer.ComponentPeer")
            .getMethod("setBackground", Color::class.java).invoke(peer, clear)
        Class.forName("java.awt.peer.WindowPeer")
            .getMethod("setOpaque", Boolean::class.java).invoke(peer, false)
        // Every Swing pane down the tree would otherwise paint an opaque background over the clear
        // peer.
        clearSwing(window)

        // With no Skia layer the Compose surface stays opaque, so this reports false even though
        // the peer and the Swing panes were already cleared.
        skiaLayers(window).also { layers ->
            if (layers.isEmpty()) return false
            // Each Skia layer has to present alpha itself.
            layers.forEach {
                it.javaClass.getMethod("setTransparency", Boolean::class.java).invoke(it, true)
            }
        }
        // Any reflective failure above lands in getOrDefault and yields false, possibly with some
        // layers already cleared.
        true
    }.getOrDefault(false)

    /** The Skia surface, when there is one to test. */
    fun skiaLayers(root: Component): List<Component> {
        // Without skiko on the classpath this gives an empty list instead of failing.
        val skia = runCatching {
            Class.forName("org.jetbrains.skiko.SkiaLayer")
        }.getOrNull() ?: return emptyList()
        return buildList { visit(skia, this, root) }
    }

    /** Whether the surface presents alpha. */
    fun transparent(layer: Component): Boolean = runCatching {
        // A component without getTransparency, or a failing call, reads as opaque.
        layer.javaClass.getMethod("getTransparency").invoke(layer) as Boolean
    }.getOrDefault(false)

    /**
     * Descends into every container, but only JComponents are changed.
     */
    private fun clearSwing(root: Component) {
        if (root is JComponent) {
            root.isOpaque = false
            root.background = clear
        }
        (root as? Container)?.components?.forEach { clearSwing(it) }
    }

    /**
     * Depth first, so found lists components in tree order, a parent before its children.
     */
    private fun visit(type: Class<*>, found: MutableList<Component>, component: Component) {
        if (type.isInstance(component)) found += component
        (component as? Container)?.components?.forEach { visit(type, found, it) }
    }
}
