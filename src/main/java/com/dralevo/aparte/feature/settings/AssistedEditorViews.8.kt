package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.ui.designsystem.ApartePrimaryButton
import com.dralevo.aparte.ui.designsystem.AparteTheme
import com.dralevo.aparte.ui.designsystem.DestructiveButton
import com.dralevo.aparte.ui.designsystem.Sheet

/** The discard confirmation sheet. Dismissing it keeps editing. */
@Composable
fun DiscardSheet(onDiscard: () -> Unit, onKeep: () -> Unit) {
    Sheet(title = AssistStrings.DISCARD_TITLE, onDismiss = onKeep, modifier = Modifier.testTag("assist-discard")) {

        Column(verticalArrangement = Arrangement.spacedBy(AparteTheme.spacing.medium)) {
            Text(
                text = AssistStrings.DISCARD_BODY,
                style = AparteTheme.type.small,
                color = AparteTheme.colors.textSecondary,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(AparteTheme.spacing.small), modifier = Modifier.fillMaxWidth()) {
                // Both buttons take weight 1f, so the row is split evenly between them.
                DestructiveButton(
                    title = AssistStrings.DISCARD_DISCARD,
                    onClick = onDiscard,
                    modifier = Modifier.weight(1f).testTag("assist-discard-confirm"),
                )

                ApartePrimaryButton(
                    title = AssistStrings.DISCARD_KEEP_EDITING,
                    onClick = onKeep,
                    modifier = Modifier.weight(1f).testTag("assist-discard-cancel"),
                )
            }
        }
    }
}

private fun AssistedEditorLambda1(mode: MutableState<EditorMode>): EditorMode = mode.value

private fun AssistedEditorLambda2(mode: MutableState<EditorMode>, value: EditorMode) {
    mode.value = value
}

private fun EntryCardLambda1(menu: MutableState<Boolean>): Boolean = menu.value

private fun EntryCardLambda2(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}

// Switches to the selected mode: tracks the change if it differs, then hands it to the
// assistant when one is running, otherwise stores it locally.
private fun AssistedEditorLambda5(modes: List<EditorMode>, currentMode: EditorMode, trackers: Map<EditorMode, () -> Unit>, assist: AssistEditor?, modeState: MutableState<EditorMode>, it: Int) {
    // The index must lie within modes. An out-of-range value throws IndexOutOfBoundsException
    // before any tracking or switch happens.
    val target = modes[it]
    // Reselecting the current mode records nothing. A mode with no entry in trackers is still
    // switched to, just without tracking.
    if (target != currentMode) trackers[target]?.invoke()
    // When an assistant is running, the local state is not written, so it can lag behind the mode
    // handed to the assistant.
    if (assist != null) assist.setMode(target) else modeState.value = target
}
