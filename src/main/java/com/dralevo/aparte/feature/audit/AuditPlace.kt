package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AiCall
import com.dralevo.aparte.core.audit.AiTrigger
import com.dralevo.aparte.core.audit.AuditCategory

/**
 * The whole screen as one value, so anything that can change must be part of it.
 */
data class AuditPlace(
    val section: AuditSection,
    val category: AuditCategory?,
    val query: String,
    val trigger: AiTrigger?,
    val source: String?,
    val seen: List<AiCall>,
    val selected: Long?,
    /** The part in focus, if one is. */
    val detail: PartView?,
    /** The connection in focus, if one is. */
    val httpDetail: HttpDetail?,
    val prompt: String?,
    val tab: AiTab,
    val activity: ActivityFilter,
    val network: NetworkFilter,
    val promptFilter: PromptFilter,
) {
    /**
     * Whether both places show the same screen: the same section, category and source.
     */
    infix fun sameScreen(other: AuditPlace): Boolean =
        section == other.section && category == other.category && source == other.source
}
