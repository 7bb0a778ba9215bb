package com.dralevo.aparte.feature.audit

/**
 * Hands the header's forward action to the browser it was built with.
 */
internal class AuditHeaderForward(private val browser: AuditBrowser) : () -> Unit { override fun invoke() = browser.forward() }
