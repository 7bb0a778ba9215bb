package com.dralevo.aparte.feature.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.ListRow

class ResultsItemContent(
    private val items: List<Any>,
    private val state: LibraryUiState,
    private val focusList: () -> Unit,
    private val presenter: LibraryPresenter,
    private val emphasized: Boolean,
    private val mark: Long,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a SearchResult; any other type throws ClassCastException
        // here.
        val result = items[index] as SearchResult
        // A null opened gives false; both meeting and segment ids must match.
        val selected =
            state.opened?.let { opened ->
                opened.meetingId == result.meetingId && opened.segmentId == result.segmentId
            } == true
        ListRow(
            selected = selected,
            onClick = remember(focusList, presenter, result) { ResultRowClick(focusList, presenter, result) },
            emphasized = emphasized,
            element = ElementId.OPEN_SEARCH_RESULT,
        ) {
            ResultRowContent(result, mark)
        }
    }
}
