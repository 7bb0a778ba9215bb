package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.AparteIcons
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.PickerMenus
import com.dralevo.aparte.ui.designsystem.Tooltip
import com.dralevo.aparte.ui.designsystem.clickTracker

// Options button of the command bar: skills and model picker (when an assistant is available),
// copy transcript, and open app, shown in an action menu under a tooltip button.
@Composable
private fun OptionsButton(
    assistant: BarAssistant?,
    assistantActions: AssistantActions?,
    actions: BarActions,
    onMenuSpace: (Int) -> Unit,
) {
    var open by remember { mutableStateOf(false) }

    val items = buildList {
        // Skills and the model picker need both an assistant and its actions, and the assistant
        // must be available.
        if (assistant != null && assistantActions != null && assistant.available) {
            assistant.skills.forEach { skill ->
                add(
                    MenuItem(
                        label = skill.name,
                        elementId = ElementId.RUN_SKILL,
                        onClick = { assistantActions.run(skill.id) },
                    ),
                )
            }
            // A single model offers no choice, so the picker is shown only for two or more.
            if (assistant.models.size > 1) {
                // The first model entry is always forced to carry a separator so the picker splits
                // from the skills above; later entries keep their own flag.
                PickerMenus.items(
                    models = assistant.models,
                    selectedModelId = assistant.selectedModel,
                    onSelect = assistantActions::selectModel,
                ).forEachIndexed { index, item -> add(item.copy(separated = item.separated || index == 0)) }
            }
        }
        // Copy transcript depends only on assistantActions, so it still shows when the assistant
        // is unavailable.
        if (assistantActions != null) {
            add(
                MenuItem(
                    label = AssistantStrings.COPY_TRANSCRIPT,
                    elementId = ElementId.COPY_TRANSCRIPT,
                    separated = true,
                    onClick = assistantActions::copyTranscript,
                ),
            )
        }
        // Open app carries its own separator only when no copy transcript item sits above it.
        add(
            MenuItem(
                label = CommandBarStrings.OPEN_APP,
                separated = assistantActions == null,
                elementId = ElementId.OPEN_APP,
                onClick = actions::openApp,
            ),
        )
    }
    val c = Mac.colors
    val shape = RoundedCornerShape(6.dp)
    val click = clickTracker(ElementId.OPTIONS)
    Box(contentAlignment = Alignment.TopStart) {
        Tooltip(text = CommandBarStrings.OPTIONS) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(shape)
                    .background(if (open) c.hoverFill else Color.Transparent, shape)
                    .clickable {
                        click()
                        // The caller is told the item count before the menu opens so it can make
                        // room, and onClose resets this to 0.
                        onMenuSpace(items.size)
                        open = true
                    },
                contentAlignment = Alignment.Center,
            ) {
                Glyph(AparteIcons.Ellipsis, 16.dp, if (open) c.textPrimary else c.textSecondary)
            }
        }
        ActionMenu(
            expanded = open,
            items = items,
            onClose = {
                onMenuSpace(0)
                open = false
            },
        )
    }
}
