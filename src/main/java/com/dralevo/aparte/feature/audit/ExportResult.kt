/*
 * Names four export outcomes; a when expression over this sealed interface covers them without an
 * else branch.
 */
package com.dralevo.aparte.feature.audit

sealed interface ExportResult {
    data class Saved(
        val path: String,
        val entries: Int = 0,
        val encrypted: Boolean = true,
    ) : ExportResult

    data object Canceled : ExportResult
    data object WrongPassphrase : ExportResult
    data class Failed(val message: String) : ExportResult
}
