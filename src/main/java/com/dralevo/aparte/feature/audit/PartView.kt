package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AiCall
import com.dralevo.aparte.core.audit.AuditEntry
import com.dralevo.aparte.core.audit.HttpCall

/**
 * One AI call together with its stored [bodies], its [response], any [related] audit entries and
 * the [http] calls that carried it.
 */
data class PartView(
    val call: AiCall,
    val bodies: Map<String, String>,
    val response: String?,
    val related: List<AuditEntry>,
    val http: List<HttpCall>,
)
