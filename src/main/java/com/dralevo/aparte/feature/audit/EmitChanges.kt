package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AuditStore
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.onStart

/** Fire once, then fire whenever the audit log changes. */
internal suspend fun FlowCollector<Unit>.emitChanges(store: AuditStore?) {
    // onStart fires once before any change, so collectors load at once. A null store gives an
    // empty flow, so nothing fires, not even the first time.
    emitAll(store?.changes()?.onStart { emit(Unit) } ?: emptyFlow())
}
