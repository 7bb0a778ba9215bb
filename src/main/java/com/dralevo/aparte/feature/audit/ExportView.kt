/*
 * Holds export options and progress, and derives whether an export may start.
 */
package com.dralevo.aparte.feature.audit

data class ExportView(
    val encrypt: Boolean = true,
    val passphrase: String = "",
    val working: Boolean = false,
    val result: ExportResult? = null,
) {
    companion object { const val MIN_PASSPHRASE = 8 }

    /**
     * With encrypt on, a 7-character passphrase blocks; with encrypt off, any passphrase passes
     * while not working.
     */
    val ready: Boolean
        get() = !working && (!encrypt || passphrase.length >= MIN_PASSPHRASE)
}
