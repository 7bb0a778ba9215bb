package com.dralevo.aparte.core.accounts

import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.EgressKind
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.NewEgress

/**
 * Records account activity into the shared [EgressLog] as `kind = ACCOUNT`, labelled
 * `<provider> · <email>`. Also writes a Local Audit entry (a constructor param; [AuditLog.Off] to skip).
 */
class EgressAccountActivity(
    private val log: EgressLog,
    private val audit: AuditLog = AuditLog.Off,
    private val clock: WallClock = SystemWallClock,
) : AccountActivity {
    /**
     * Writes the egress entry first, then the audit entry. If the egress write throws, no audit
     * entry is written. A blank detail is left out of both.
     */
    override suspend fun record(account: Account, purpose: AccountPurpose, detail: String) {
        // The same label becomes the egress connection label and is passed to the audit event, so
        // both logs name the account the same way.
        val who = "${label(account.provider)} · ${account.email}"
        log.record(
            NewEgress(
                connectionLabel = who,
                meetingId = null,
                meetingTitle = "",
                // No skill involved: the purpose id stands in for it.
                skillId = purpose.id,
                model = "",
                charsSent = 0L,
                inputTokens = null,
                outputTokens = null,
                createdAtEpochMs = clock.epochMillis(),
                kind = EgressKind.ACCOUNT,
                detail = detail.takeIf { it.isNotBlank() },
            ),
        )
        val auditDetail = buildMap {
            put("provider", label(account.provider))
            // The provider key is always present, so the map is never empty.
            detail.takeIf { it.isNotBlank() }?.let { put("detail", it) }
        }
        audit.record(AuditEvent(AuditCategory.ACCOUNTS, purpose.id, who, auditDetail))
    }

    companion object {
        /**
         * This exhaustive when won't compile for a new AccountProvider until it gets a label.
         */
        fun label(provider: AccountProvider): String = when (provider) {
            AccountProvider.GOOGLE -> "Google"
            AccountProvider.MICROSOFT -> "Microsoft"
        }
    }
}
