package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralevo.aparte.core.audit.AiCall
import com.dralevo.aparte.core.common.TimeFormat

class AiListItem(
    private val items: List<Any?>,
    private val state: AuditBrowserState,
    private val browser: AuditBrowser,
    private val timeFormat: TimeFormat,
    private val marks: ChatMarks
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(item: LazyItemScope, index: Int) {
        // Every element of items must be a DayRow, or the cast throws ClassCastException.
        when (val row = items[index] as DayRow) {
            is DayRow.Header -> DayHeader(row.label)
            is DayRow.Item<*> -> {
                // Item rows must hold an AiCall; the row expands only when its entry id equals
                // state.selected.
                val call = row.value as AiCall
                AiRow(
                    call = call,
                    expanded = state.selected == (row.value as AiCall).entry.id,
                    browser = browser,
                    timeFormat = timeFormat,
                    marks = marks,
                )
            }
        }
    }
}
