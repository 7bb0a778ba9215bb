package com.dralevo.aparte.feature.audit

/**
 * Hands the header's back action to the browser it was built with.
 */
internal class AuditHeaderBack(private val browser: AuditBrowser) : () -> Unit { override fun invoke() = browser.back() }
