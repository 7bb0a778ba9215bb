package com.dralevo.aparte.feature.audit

/**
 * Passes the header text to the browser unchanged, including an empty string.
 */
internal class AuditHeaderSetQuery(private val browser: AuditBrowser) : (String) -> Unit { override fun invoke(query: String) = browser.setQuery(query) }
