/*
 * Stops the wrapped AuditBrowser when its Compose DisposableEffect is disposed.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.runtime.DisposableEffectResult

class AuditBrowserDisposable(private val browser: AuditBrowser) : DisposableEffectResult {
    override fun dispose() { browser.stop() }
}
