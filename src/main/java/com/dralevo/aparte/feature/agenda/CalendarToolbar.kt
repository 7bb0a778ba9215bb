/*
 * Two toolbar composables turn a CalendarUiState into controls and send clicks to a
 * CalendarPresenter: one draws the previous, today and next buttons, the other a segmented picker
 * over every CalendarView. Neither keeps state of its own. Enablement, labels and the selected
 * segment come straight from the state passed in, so the controls change only when the caller
 * recomposes with new state.
 */
package com.dralevo.aparte.feature.agenda

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import com.dralevo.aparte.ui.designsystem.ToolbarButton

/** Previous, Today and Next: steps the shown period within the read window. */
@Composable
fun CalendarNavigation(state: CalendarUiState, calendar: CalendarPresenter) {
    // Disabled when state.canBack is false, so the presenter's previous is never reached from this
    // button at the lower edge; label and tooltip both follow the current view.
    ToolbarButton(
        Glyph.CHEVRON_LEFT,
        CalendarStrings.previous(state.view),
        onClick = calendar::previous,
        modifier = Modifier.testTag(CalendarTags.PREVIOUS),
        enabled = state.canBack,
        tooltip = CalendarStrings.previous(state.view),
        element = ElementId.CALENDAR_PREVIOUS,
    )
    // Today has no enabled flag, so it stays clickable even when both arrows are disabled.
    PushButton(
        CalendarStrings.TODAY,
        onClick = calendar::today,
        modifier = Modifier.testTag(CalendarTags.TODAY),
        element = ElementId.CALENDAR_TODAY,
    )
    // Mirrors the previous button, gated by state.canForward instead.
    ToolbarButton(
        Glyph.CHEVRON_RIGHT,
        CalendarStrings.next(state.view),
        onClick = calendar::next,
        modifier = Modifier.testTag(CalendarTags.NEXT),
        enabled = state.canForward,
        tooltip = CalendarStrings.next(state.view),
        element = ElementId.CALENDAR_NEXT,
    )
}

/** Day, Week, Month and List. */
@Composable
fun CalendarViewPicker(state: CalendarUiState, calendar: CalendarPresenter) {
    // The entry order fixes the segment order, and the selected index and views[it] in onSelect
    // read this same list, so the index mapping holds whatever the enum order is.
    val views = CalendarView.entries
    SegmentedControl(
        options = views.map(CalendarStrings::view),
        selected = views.indexOf(state.view),
        onSelect = { calendar.setView(views[it]) },
        modifier = Modifier.testTag(CalendarTags.VIEWS),
        values = views.map { it.id },
    )
}
