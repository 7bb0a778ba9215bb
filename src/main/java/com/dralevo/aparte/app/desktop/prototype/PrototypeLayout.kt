package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.app.desktop.SidePanelView
import com.dralevo.aparte.app.desktop.sidebarWidth
import com.dralevo.aparte.app.desktop.titleBarHeight
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.ToolbarRow
import com.dralevo.aparte.ui.designsystem.VerticalDivider

// Top-level layout of the prototype: sidebar, toolbar, meeting room, side
// panel and the sheet scrims, all rendered from one PrototypeState.
@Composable
fun PrototypeLayout(
    state: PrototypeState,
    modifier: Modifier = Modifier,
    titleBarInset: Dp = 0.dp,
    translucent: Boolean = false,
    onOpenSettings: (ProtoSettingsSection) -> Unit = {},
) {
    val colors = Mac.colors
    // Transparent only when translucency is requested and reduce-transparency is off; otherwise
    // the opaque window background is drawn.
    val sidebarBackground =
        if (translucent && !Mac.accessibility.reduceTransparency) Color.Transparent
        else colors.windowBackground
    // Rebuilt only when the state instance changes, so the settings callback used is the one
    // passed at that time; later changes to onOpenSettings alone are not picked up.
    val actions = remember(state) {
        PrototypeActions(state) { onOpenSettings(ProtoSettingsSection.PROVIDERS) }
    }
    // Read once so the header, buttons, room and side panel all see the same meeting in this pass;
    // null leaves the room empty and gives the side panel no content.
    val meeting = state.meeting

    Box(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            if (state.sidebarVisible) {
                Column(
                    Modifier.width(sidebarWidth).fillMaxHeight().background(sidebarBackground),
                ) {
                    Row(
                        Modifier.fillMaxWidth().height(titleBarHeight)
                            .padding(start = titleBarInset, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SidebarToggle(state)
                        // Pushes the controls to the trailing edge of the sidebar title row.
                        Spacer(Modifier.weight(1f))
                        Controls(state)
                    }
                    // Takes the height left below the title row.
                    Sidebar(state, Modifier.weight(1f).fillMaxWidth())
                }
                VerticalDivider()
            }
            // With the sidebar hidden this row reserves the title-bar inset
            // (8dp otherwise).
            val headerLead = if (state.sidebarVisible) 8.dp else titleBarInset.coerceAtLeast(8.dp)
            // Fills the width left after the sidebar and its divider, or the whole width when the
            // sidebar is hidden.
            Column(Modifier.weight(1f).background(colors.textBackground)) {
                ToolbarRow(
                    Modifier.fillMaxWidth().height(titleBarHeight).padding(start = headerLead, end = 8.dp),
                    leading = {
                        // The sidebar toggle shows here exactly when the title
                        // row's copy of it hides.
                        if (!state.sidebarVisible) SidebarToggle(state)
                    },
                    title = { MeetingHeader(state, meeting) },
                    trailing = { MeetingButtons(meeting, state) },
                )
                HorizontalDivider()
                Row(Modifier.weight(1f)) {
                    Box(Modifier.weight(1f)) {
                        if (meeting != null) Room(state, meeting, actions)
                    }
                    // With no panel, neither the divider nor the panel is drawn and the room box
                    // takes the full width.
                    state.panel?.let { panel ->
                        VerticalDivider()
                        SidePanelView(
                            panel = panel,
                            onClose = remember(state) { { state.panel = null } },
                            content = meeting?.let { shown ->
                                @Composable { MeetingActivity(shown, state) }
                            },
                        )
                    }
                }
            }
        }
        // Modal sheets drawn over the whole layout.
        when (state.sheet) {
            ProtoSheet.Prep -> Scrim { PrepSheet(state) }
            ProtoSheet.Veto -> Scrim { VetoSheet(state) }
            // Ending and Onboarding share one capture sheet.
            ProtoSheet.Ending, ProtoSheet.Onboarding -> Scrim { CaptureSheet(state) }
            null -> Unit
        }
    }
}

private val PRIMARY = setOf(
    PrepReply.SAVE_CONTEXT,
    PrepReply.PREPARE,
    PrepReply.SAVE_PREP,
    PrepReply.CONTINUE,
    PrepReply.START,
)
private val FIELD_WIDTH = 260.dp
private val SHEET_TEXT_WIDTH = 400.dp
private const val PREP_MAX = 8000
