package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditStore
import kotlinx.coroutines.flow.update

/** Land on the tab the reference names, then open that record. */
internal suspend fun AuditBrowser.citeEntry(
    store: AuditStore,
    id: Long,
    from: AuditPlace,
) {
    // An unknown id returns here, so tabs, filters and the back position stay untouched.
    val entry = store.entry(id) ?: return
    val section =
        when (entry.category) {
            AuditCategory.AI -> AuditSection.AI
            AuditCategory.NETWORK -> AuditSection.NETWORK
            else -> AuditSection.ALL
        }
    // Switch tabs and clear every filter so the cited record is not hidden.
    _state.update {
        it.copy(
            section = section,
            appFilter = null,
            query = "",
            since = null,
            activityFilter = ActivityFilter.ALL,
            networkFilter = NetworkFilter.ALL,
        )
    }
    // The record opens only after the tab and filter reset, so its detail lands on the cleared
    // view.
    when (entry.category) {
        AuditCategory.AI -> openAi(store, id)
        AuditCategory.NETWORK -> openHttp(store, id)
        else ->
            _state.update {
                it.copy(
                    openRawId = id,
                    aiDetail = null,
                    httpDetail = null,
                )
            }
    }
    // Reached only when the entry exists.
    moved(from)
}
