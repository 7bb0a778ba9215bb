package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AuditDestinations
import com.dralevo.aparte.core.audit.AuditSettings
import com.dralevo.aparte.core.audit.AuditUsage
import com.dralevo.aparte.core.audit.Destination

/** Everything the audit-section body reads. */
data class AuditSettingsState(
  val settings: AuditSettings = AuditSettings(),
  val usage: AuditUsage = AuditUsage(0L, 0L, 1024L * 1024L * 1024L),
  val integrity: IntegrityView = IntegrityView.NotChecked,
  val erasing: Boolean = false,
  val available: Boolean = false,
  val export: ExportView = ExportView(),
  val destinations: List<Destination> = AuditDestinations.list(),
  /** What the recorded activity adds up to; null until computed. */
  val stats: AuditOverview? = null,
  /** When the audit was last checked; null until then. */
  val checkedAt: Long? = null,
)
