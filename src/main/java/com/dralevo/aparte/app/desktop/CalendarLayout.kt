/*
 * Lays out the calendar workspace as a weighted part of the caller's row. A left column holds the
 * toolbar, a window notice, and the calendar body with overlays stacked over it. The side panel
 * and its resize handle are composed to its right only while state.panel is true. Every control
 * sends its action to the presenter, and state is only read here. The one write is the side panel
 * width into window.sizes, while both handle and panel draw at panelFrame.width.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.feature.agenda.CalendarPanel
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.agenda.CalendarStrings
import com.dralevo.aparte.feature.agenda.CalendarUiState
import com.dralevo.aparte.feature.agenda.CalendarBody
import com.dralevo.aparte.feature.agenda.CalendarNavigation
import com.dralevo.aparte.feature.agenda.CalendarViewPicker
import com.dralevo.aparte.ui.designsystem.accessibilityToolbar
import com.dralevo.aparte.ui.designsystem.accessibilityTransparent
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PanelSide
import com.dralevo.aparte.ui.designsystem.ResizeHandle
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults
import com.dralevo.aparte.ui.designsystem.ToolbarHeading
import com.dralevo.aparte.ui.designsystem.ToolbarRow
import com.dralevo.aparte.ui.designsystem.TrackedScreen

/**
 * The calendar workspace. It carries its own toolbar with the date navigation, the view picker
 * and the panel and close controls, followed by the calendar body and an optional side panel.
 */
@Composable
internal fun RowScope.CalendarContent(
    calendar: CalendarPresenter,
    state: CalendarUiState,
    format: TimeFormat,
    window: MainWindowState,
    panelFrame: PanelFrame,
    toolbarStart: Dp,
    leading: @Composable RowScope.() -> Unit,
    onReconnect: () -> Unit,
    onConnect: () -> Unit,
    overlays: @Composable () -> Unit,
) {
    // Everything below sits in the calendar screen's tracking scope; the resize handle opens a
    // second, non-viewed scope with the same id.
    TrackedScreen(ScreenId.CALENDAR) {
    // The RowScope receiver is what makes weight(1f) available, so this row takes the width left
    // after any unweighted siblings in the caller's row.
    Row(
        Modifier
            .testTag("content")
            .accessibilityTransparent()
            .weight(1f)
            .background(Mac.colors.textBackground),
    ) {
        // The handle and panel carry no weight, so they are measured first and this column gets
        // the rest: with a 1000dp row and a 280dp panel, it gets 720dp less the handle's width.
        Column(Modifier.weight(1f)) {
            // A null range from CalendarStrings.range becomes an empty subtitle. The panel toggle
            // is marked selected exactly while the panel shows, and its tooltip passes the same
            // label as the accessible name.
            ToolbarRow(
                Modifier.testTag("toolbar").accessibilityToolbar(CalendarStrings.TITLE).windowToolbar(toolbarStart),
                leading = leading,
                center = {
                    // Title of the visible period, with its date range as the subtitle.
                    ToolbarHeading(
                        title = CalendarStrings.title(state.period),
                        subtitle = CalendarStrings.range(state.period).orEmpty(),
                        modifier = Modifier.testTag("calendar-header"),
                    )
                },
                trailing = {
                    CalendarNavigation(state, calendar)
                    CalendarViewPicker(state, calendar)
                    // The accessible name describes the action, not the glyph.
                    val panelTip = if (state.panel) CalendarStrings.HIDE_PANEL else CalendarStrings.SHOW_PANEL
                    ToolbarButton(
                        Glyph.INFO,
                        panelTip,
                        onClick = calendar::togglePanel,
                        modifier = Modifier.testTag("calendar-toggle-panel"),
                        selected = state.panel,
                        tooltip = ConversationToolbarStrings.shortcut(panelTip, "\u2325\u2318I"),
                        iconSize = ToolbarButtonDefaults.LargeIcon,
                        element = ElementId.CALENDAR_TOGGLE_PANEL,
                    )
                    ToolbarButton(
                        Glyph.CLOSE,
                        CalendarStrings.CLOSE,
                        onClick = calendar::close,
                        modifier = Modifier.testTag("calendar-close"),
                        tooltip = CalendarStrings.CLOSE,
                        iconSize = ToolbarButtonDefaults.LargeIcon,
                        element = ElementId.CALENDAR_CLOSE,
                    )
                },
            )
            // Unweighted, so the notice takes its own height before the body's box below receives
            // the remaining height.
            WindowNotice()
            // The box fills the column height left after the toolbar and notice, giving the body
            // and overlays the same bounds.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // onReconnect is passed only to the body; this layout never calls it itself.
                CalendarBody(state, calendar, format, Modifier.fillMaxSize(), onReconnect = onReconnect)
                // Composed after the body inside the same box, so overlays draw on top of it.
                overlays()
            }
        }
        // When the panel is hidden, neither the handle nor the panel is composed, and the column
        // widens to the full row.
        if (state.panel) {
            // The handle is tracked under the same calendar screen id but as not viewed, so it
            // adds to this screen rather than standing as a screen of its own.
            TrackedScreen(ScreenId.CALENDAR, viewed = false) {
                // The handle keeps no width of its own: it draws at panelFrame.width and reports
                // drags to window.sizes.sidePanel, so a drag only shows once the caller passes an
                // updated panelFrame.
                ResizeHandle(
                    panelFrame.width,
                    PanelRanges.SIDE_PANEL,
                    PanelSide.END,
                    PanelStrings.SIDE_PANEL,
                    onWidth = { window.sizes.sidePanel = it },
                    limit = panelFrame.limit,
                    element = ElementId.RESIZE_SIDE_PANEL,
                )
            }
            // Uses the same panelFrame.width as the handle, so the two stay in step; onConnect
            // reaches only the panel.
            CalendarPanel(state, calendar, format, width = panelFrame.width, onConnect = onConnect)
        }
    }
    }
}
