package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.subscription.PaywallPresenter
import java.awt.Desktop
import java.net.URI

/**
 * Passes license links that the OS hands to the desktop app on to the paywall.
 */
class LicenseLinks(private val paywall: PaywallPresenter) {

    /** Hand a deep link to the paywall. A link with no usable key does nothing.
     * @return whether the link carried a usable license key. */
    fun receive(uri: URI?): Boolean {
        val key = LicenseLink.key(uri) ?: return false
        paywall.receiveKey(key)
        return true
    }

    /**
     * Registers this JVM's handler for URIs the OS opens the app with.
     *
     * @return false where the desktop doesn't support an open-URI handler, or registering it fails.
     */
    fun install(): Boolean = runCatching {
        // Checked first because getDesktop throws on a headless or unsupported desktop; any other
        // exception here also ends as false.
        if (!Desktop.isDesktopSupported()) return@runCatching false
        val desktop = Desktop.getDesktop()
        if (!desktop.isSupported(Desktop.Action.APP_OPEN_URI)) return@runCatching false

        // The handler's result is dropped, so links without a usable key are silently ignored.
        desktop.setOpenURIHandler { event ->
            receive(event.uri)
        }
        true
    }.getOrDefault(false)
}
