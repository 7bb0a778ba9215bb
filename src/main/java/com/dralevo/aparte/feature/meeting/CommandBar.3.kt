package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.AparteType
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Tooltip

// Ask and insight buttons; while asking, the ask field replaces them.
@Composable
private fun AssistantGroup(
    assistant: BarAssistant,
    assistantActions: AssistantActions,
    actions: BarActions,
    asking: Boolean,
    onAsking: (Boolean) -> Unit,
) {
    // Tooltip for a button: the disabled reason while the assistant is unavailable.
    fun tip(disabled: String, name: String, id: String): String =
        if (assistant.available) name else disabled

    // Remembered per onAsking and actions so AskField gets a stable callback; it closes the field
    // and clears the typing flag that opening set.
    val finish = remember(onAsking, actions) {
        {
            onAsking(false)
            actions.typing(false)
        }
    }
    // While asking, the field takes the whole group, so the insight button and pill are hidden
    // until finish runs.
    if (asking) {
        AskField(assistantActions, finish)
        return
    }
    // Shown only while the assistant is unavailable: no provider when disconnected, otherwise a
    // prompt to open a recording.
    val disabled = if (!assistant.connected) {
        CommandBarStrings.NO_PROVIDER
    } else {
        CommandBarStrings.OPEN_RECORDING
    }
    BarButton(
        glyph = Glyph.QUESTION,
        label = CommandBarStrings.ASK,
        onClick = remember(onAsking, actions) {
            {
                // Mirrors finish: entering ask mode also reports typing, so both flags flip
                // together.
                onAsking(true)
                actions.typing(true)
            }
        },
        enabled = assistant.available,
        active = "ask" in assistant.running,
        tip = tip(disabled, CommandBarStrings.ASK, "ask"),
        element = ElementId.OPEN_ASK,
    )
    // Without insights the group holds only the ask button.
    assistant.insights?.let { insights ->
        Box(modifier = Modifier.testTag("command-bar-insight")) {
            BarButton(
                glyph = Glyph.SPARKLES,
                label = CommandBarStrings.INSIGHT,
                onClick = remember(assistantActions) { { assistantActions.insight() } },
                enabled = assistant.available,
                active = "insights" in assistant.running,
                tip = tip(disabled, CommandBarStrings.INSIGHT, "insights"),
                element = ElementId.ASK_INSIGHT,
            )
        }
        // The pause pill applies only to automatic insights; manual ones have nothing to pause.
        if (insights.automatic) {
            InsightsState(insights, actions)
        }
    }
}

// Pill showing whether automatic insights are on or paused; clicking it toggles the pause.
@Composable
private fun InsightsState(insights: BarInsights, actions: BarActions) {
    val c = Mac.colors
    val shape = RoundedCornerShape(6.dp)
    val help = if (insights.paused) {
        CommandBarStrings.INSIGHTS_PAUSED_HELP
    } else {
        // While on, the help shows usage against the limit.
        CommandBarStrings.insightsOn(insights.used, insights.limit)
    }
    Tooltip(help) {
        // Order matters: clip before background and clickable keeps the fill and ripple inside the
        // rounded shape, and padding after clickable keeps the padded area tappable.
        Row(
            modifier =
                Modifier
                    .semantics { contentDescription = help }
                    .height(22.dp)
                    .border(BorderStroke(0.5.dp, c.hairline), shape)
                    .clip(shape)
                    .background(c.surface)
                    .clickable { actions.insightsPause() }
                    .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(
                modifier =
                    Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(if (insights.paused) c.faint else c.blue),
            )
            Text(
                text = if (insights.paused) CommandBarStrings.PAUSED else CommandBarStrings.ON,
                style = AparteType.meta.medium,
                color = c.dim,
            )
        }
    }
}
