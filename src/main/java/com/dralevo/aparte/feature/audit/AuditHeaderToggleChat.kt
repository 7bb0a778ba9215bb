package com.dralevo.aparte.feature.audit

/**
 * Hands the header's chat toggle to the browser it was built with.
 */
internal class AuditHeaderToggleChat(private val browser: AuditBrowser) : () -> Unit { override fun invoke() = browser.toggleChat() }
