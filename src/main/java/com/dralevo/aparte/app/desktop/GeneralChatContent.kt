package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.feature.notes.FoundSource
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.GeneralChatNewButton
import com.dralevo.aparte.feature.notes.GeneralChatPane
import com.dralevo.aparte.feature.notes.GeneralChatStrings
import com.dralevo.aparte.feature.notes.GeneralChatUiState
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.accessibilityToolbar
import com.dralevo.aparte.ui.designsystem.ToolbarHeading
import com.dralevo.aparte.ui.designsystem.ToolbarRow

/**
 * The macOS right pane for the general-chat route: a window toolbar (with the
 * new-chat button after the host's trailing controls), the window notice, and the
 * shared [GeneralChatPane] with the host's overlays on top of it.
 */
@Composable
internal fun RowScope.GeneralChatContent(
    chat: GeneralChat,
    state: GeneralChatUiState,
    toolbarStart: Dp,
    onCite: (FoundSource) -> Unit,
    onProviders: () -> Unit,
    leading: @Composable RowScope.() -> Unit,
    trailing: @Composable RowScope.() -> Unit,
    /** Composed inside the chat box after the pane, so it floats over the content. */
    overlays: @Composable () -> Unit,
    /** Copy handoff forwarded to the pane; null by default. */
    onCopy: ((String) -> Unit)? = null,
    /** Opens a cited note; defaults to a no-op. */
    onOpenNote: ((Long) -> Unit)? = {},
) {
    // The general chat is tracked as its own screen at this host level.
    TrackedScreen(screen = ScreenId.GENERAL_CHAT) {
        // weight(1f) in the enclosing Row makes this pane take whatever width the Row's other
        // children leave.
        Column(
            modifier = Modifier
                .testTag("general-chat-content")
                .weight(1f)
                .background(Mac.colors.textBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The host's trailing controls come first so the new-chat button always sits last in
            // the toolbar; the heading takes the middle.
            ToolbarRow(
                Modifier
                    .testTag("general-chat-toolbar")
                    .accessibilityToolbar(GeneralChatStrings.TITLE)
                    .windowToolbar(toolbarStart),
                leading = leading,
                // Weight with fill = false caps the heading at the leftover row width but lets it
                // stay narrower.
                center = {
                    ToolbarHeading(
                        title = GeneralChatStrings.TITLE,
                        subtitle = GeneralChatStrings.SUBTITLE,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                },
                trailing = {
                    trailing()
                    GeneralChatNewButton(state = state, chat = chat)
                },
            )

            // The notice sits between the toolbar and the conversation, so it takes its height
            // before the Box's weighted share.
            WindowNotice()

            // Within the Column, weight(1f) gives this Box all the height left after the toolbar
            // and the notice, and the pane's fillMaxSize fills exactly that space.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .accessibilityGroup(GeneralChatStrings.CONVERSATION),
                contentAlignment = Alignment.TopStart,
            ) {
                // The pane must be composed before overlays because later children of a Box draw
                // on top; swapping the two would hide the overlays beneath the pane.
                GeneralChatPane(
                    state = state,
                    chat = chat,
                    onCite = onCite,
                    onProviders = onProviders,
                    modifier = Modifier.fillMaxSize(),
                    onCopy = onCopy,
                    onOpenNote = onOpenNote,
                )
                // Overlays float over the pane.
                overlays()
            }
        }
    }
}
