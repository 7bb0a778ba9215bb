/*
 * Pairs a name suggestion with its proposal menu items and passes both to SuggestionChip when
 * Content is composed.
 */
package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.Composable
import com.dralevo.aparte.core.model.NameSuggestion
import com.dralevo.aparte.ui.designsystem.MenuItem

private class ProposalChip(
    private val suggestion: NameSuggestion,
    private val proposal: List<MenuItem>
) {
    @Composable
    fun Content() {
        SuggestionChip(suggestion, proposal)
    }
}
