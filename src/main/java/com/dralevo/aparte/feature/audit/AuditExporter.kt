package com.dralevo.aparte.feature.audit

/**
 * Writes the ledger out, and reads a ledger back in.
 */
interface AuditExporter {
  /**
   * Writes the ledger out. The passphrase is optional.
   */
  suspend fun export(passphrase: String?): ExportResult

  /**
   * Reads a ledger back in with the given passphrase.
   */
  suspend fun open(passphrase: String): ExportResult

  /** Inert: every call reports cancellation. */
  object None : AuditExporter {
    /**
     * Reports Canceled without using the passphrase, so no ledger is ever written or read.
     */
    override suspend fun export(passphrase: String?): ExportResult = ExportResult.Canceled

    override suspend fun open(passphrase: String): ExportResult = ExportResult.Canceled
  }
}
