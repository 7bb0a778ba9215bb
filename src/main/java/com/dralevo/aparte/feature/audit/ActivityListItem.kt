package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralevo.aparte.core.audit.AuditEntry
import com.dralevo.aparte.core.common.TimeFormat

class ActivityListItem(
    private val items: List<Any?>,
    private val state: AuditBrowserState,
    private val browser: AuditBrowser,
    private val timeFormat: TimeFormat
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(item: LazyItemScope, index: Int) {
        // Every element of items must be a DayRow, or the cast throws ClassCastException.
        when (val row = items[index] as DayRow) {
            is DayRow.Header -> DayHeader(row.label)
            is DayRow.Item<*> -> {
                // Item rows must hold an AuditEntry; the row expands only when its id equals
                // state.selected.
                val entry = row.value as AuditEntry
                EntryRow(
                    entry = entry,
                    expanded = state.selected == (row.value as AuditEntry).id,
                    browser = browser,
                    timeFormat = timeFormat,
                )
            }
        }
    }
}
