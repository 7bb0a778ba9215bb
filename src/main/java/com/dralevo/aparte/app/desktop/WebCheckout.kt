package com.dralevo.aparte.app.desktop

import java.awt.Desktop
import java.net.URI

/**
 * Opens checkout URLs and the account settings link in the system browser.
 * Each call returns whether the browser handler accepted the URL.
 */
object WebCheckout {
    fun open(url: String, browse: (URI) -> Unit = { Desktop.getDesktop().browse(it) }): Boolean {
        // Reject anything that does not parse as an https URL.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (uri.scheme != "https") return false
        // Any exception thrown by browse, such as missing desktop support, becomes false.
        return runCatching { browse(uri) }.isSuccess
    }

    /**
     * Hands the Apple ID account settings deep link to [browse]; false when no
     * handler accepts it.
     */
    fun accountSettings(
        browse: (URI) -> Unit = { Desktop.getDesktop().browse(it) },
    ): Boolean = runCatching { browse(URI(ACCOUNT_SETTINGS)) }.isSuccess

    /**
     * This is not an https link, so accountSettings opens it directly instead of through open,
     * which would reject it.
     */
    const val ACCOUNT_SETTINGS =
        "x-apple.systempreferences:com.apple.systempreferences.AppleIDSettings"
}
