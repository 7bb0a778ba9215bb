package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditStore
import kotlinx.coroutines.flow.update

/** Open whatever the row is: AI and network calls into their detail, anything else raw. */
internal suspend fun AuditBrowser.openEntry(
    store: AuditStore,
    id: Long,
) {
    // An unknown id is ignored, and unlike citeEntry the current tab and filters are kept.
    val entry = store.entry(id) ?: return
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
}
