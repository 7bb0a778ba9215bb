package com.dralevo.aparte.feature.audit

/**
 * The signal carries no data; every emission triggers one full reload.
 */
internal suspend fun AuditBrowser.reloadOnSignal(signal: Unit) = reload()
