package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.secrets.BackupResult
import com.dralevo.aparte.core.storage.StoredConnection

/**
 * Builders that give each audit category a fixed status and detail layout. For a connection whose
 * ref is "vault/abc123xyz", the key is recorded as "ref:123xyz", and a ref shorter than KEY_TAIL
 * is kept whole.
 */
object AuditRecords {
    /** How many trailing characters of a secret ref are recorded for a connection. */
    const val KEY_TAIL = 6

    /** A security event whose status and detail are the outcome. */
    fun security(action: String, outcome: String) = AuditEvent(
        category = AuditCategory.SECURITY,
        action = action,
        summary = outcome,
        detail = mapOf("outcome" to outcome),
    )

    /** A security event for an unlock attempt: the method is the status and the detail, and the action
     *  is "unlocked" or "unlock_failed". */
    fun unlock(
        method: String,
        success: Boolean,
    ) = AuditEvent(
        category = AuditCategory.SECURITY,
        action = if (success) "unlocked" else "unlock_failed",
        summary = method,
        detail = mapOf("method" to method),
    )

    /** A backup export/restore event: the outcome, plus the path when the backup was saved. */
    fun backup(
        action: String,
        result: BackupResult,
    ): AuditEvent {
        // An exhaustive when, so a new BackupResult kind will not compile until it is given an
        // outcome string here.
        val outcome = when (result) {
            is BackupResult.Saved -> "saved"
            BackupResult.Staged -> "staged"
            BackupResult.WrongPassphrase -> "wrong_passphrase"
            BackupResult.Canceled -> "canceled"
            is BackupResult.Failed -> "failed"
        }
        // Only a Saved result carries a path, so any other outcome adds no path to the detail.
        val location = (result as? BackupResult.Saved)?.let { mapOf("path" to it.path) } ?: emptyMap()
        // Backup events are filed under FILES, not SECURITY, for both export and restore.
        return AuditEvent(
            category = AuditCategory.FILES,
            action = action,
            summary = outcome,
            detail = mapOf("outcome" to outcome) + location,
        )
    }

    /** A microphone event. The source, when given, is both the status and the source column;
     *  otherwise the action is the status. */
    fun microphone(
        action: String,
        source: String?,
        detail: Map<String, String>,
    ) = AuditEvent(
        category = AuditCategory.MICROPHONE,
        action = action,
        summary = source ?: action,
        detail = detail,
        source = source,
    )

    /** A sync event, with "iCloud" as its status. */
    fun sync(
        action: String,
        detail: Map<String, String>,
    ) = AuditEvent(
        category = AuditCategory.SYNC,
        action = action,
        summary = "iCloud",
        detail = detail,
    )

    /** A connection change. The status is the connection's display name; the key is recorded only as
     *  a short tail of its ref, and only when a ref is set. */
    fun connection(
        action: String,
        connection: StoredConnection,
    ) = AuditEvent(
        category = AuditCategory.ACCOUNTS,
        action = action,
        summary = connection.displayName,
        detail =
            mapOfNotNull(
                "provider" to connection.kind,
                "address" to connection.baseUrl,
                "key" to connection.secretRef.takeIf { it.isNotBlank() }?.let { "ref:${it.takeLast(KEY_TAIL)}" },
            ),
    )

    /** Builds a map from the pairs, leaving out those whose value is null. */
    private fun mapOfNotNull(vararg pairs: Pair<String, String?>): Map<String, String> =
        pairs.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
}
