package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralevo.aparte.core.audit.HttpCall
import com.dralevo.aparte.core.common.TimeFormat

/**
 * Item content of the network list: a day header, or an HTTP call row that is marked selected
 * when its entry id matches [AuditBrowserState.selected].
 */
internal class NetworkItemContent(
    private val items: List<DayRow>,
    private val state: AuditBrowserState,
    private val browser: AuditBrowser,
    private val timeFormat: TimeFormat,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        when (val row = items[index]) {
            is DayRow.Header -> DayHeader(row.label)
            is DayRow.Item -> {
                // Every Item row in this list must carry an HttpCall; any other value throws
                // ClassCastException.
                val call = row.value as HttpCall
                // The row is selected only when its entry id equals state.selected.
                HttpRow(call,
                    state.selected == call.entry.id, browser,
                    timeFormat)
            }
        }
    }
}
