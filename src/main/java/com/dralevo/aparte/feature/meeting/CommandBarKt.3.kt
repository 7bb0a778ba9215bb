package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Surfaces
import com.dralevo.aparte.ui.designsystem.accessibilityToolbar

/**
 * The floating command bar: hide, recording controls, the optional auto-agent toggle,
 * the assistant group, the transcript toggle, options and stop.
 */
@Composable
fun CommandBar(
    recording: BarRecording,
    actions: BarActions,
    onMenuSpace: (Int) -> Unit,
    modifier: Modifier = Modifier,
    opacity: Int = 85,
    auto: AutoStatus? = null,
    assistant: BarAssistant? = null,
    assistantActions: AssistantActions? = null,
    transcript: Boolean? = null,
) {
    // The asking flag lives here rather than in the assistant group, so it is kept across
    // recompositions and lost when the bar leaves composition.
    var asking by remember { mutableStateOf(false) }
    val theme = Mac.theme
    val shape = RoundedCornerShape(22.dp)
    // Reduce Transparency draws the bar fully opaque.
    val alpha =
        if (theme.accessibility.reduceTransparency) 1f
        else opacity / 100f
    // Modifier order matters here. The outer 8dp padding leaves room for the shadow, the shadow
    // comes before the clip so it is not cut off, and the clip comes before the background so the
    // fill takes the 22dp rounded shape. The default opacity of 85 gives a background alpha of
    // 0.85.
    Row(
        modifier = accessibilityToolbar(modifier.testTag("command-bar"), CommandBarStrings.BAR)
            .padding(8.dp)
            .shadow(16.dp, shape)
            .clip(shape)
            .background(Surfaces.hud.copy(alpha = alpha))
            .border(theme.contrast.hairline, theme.contrast.border(Color.White.copy(alpha = 0.12f)), shape)
            .height(48.dp)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarButton(
            Glyph.CLOSE,
            CommandBarStrings.HIDE,
            actions::hide,
            element = ElementId.HIDE_BAR,
        )
        BarSeparator()
        RecordingGroup(recording, actions)
        // When auto is null, the toggle is left out entirely. When it is paused, the tint is null,
        // so the default tint is used.
        if (auto != null) {
            Box(Modifier.testTag("command-bar-auto")) {
                BarButton(
                    Glyph.SPARKLES,
                    AutoStrings.label(auto),
                    actions::toggleAuto,
                    tint = if (auto.paused) null else Mac.colors.purple,
                    active = !auto.paused,
                    state = AutoStrings.state(auto),
                    element = ElementId.TOGGLE_AUTO_AGENTS,
                )
            }
        }
        // The assistant group needs both values; when either is null it is omitted, while the
        // options button still receives them.
        if (assistant != null && assistantActions != null) {
            BarSeparator()
            AssistantGroup(assistant, assistantActions, actions, asking, onAsking = { asking = it })
        }
        // When transcript is null, the button is hidden. When it is true, the transcript is
        // showing, so the label offers to hide it.
        if (transcript != null) {
            BarSeparator()
            BarButton(
                Glyph.TRANSCRIPT,
                if (transcript) FloatingTranscriptStrings.HIDE else FloatingTranscriptStrings.SHOW,
                actions::toggleTranscript,
                active = transcript,
                element = ElementId.TOGGLE_TRANSCRIPT,
            )
        }
        // The weighted spacer pushes options and stop to the trailing edge, but only when the
        // caller's modifier gives the row more width than its content.
        Spacer(Modifier.weight(1f))
        OptionsButton(assistant, assistantActions, actions, onMenuSpace)
        StopButton(recording.phase, actions)
    }
}
