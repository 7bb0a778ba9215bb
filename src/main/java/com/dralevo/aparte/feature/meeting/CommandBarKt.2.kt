package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dralevo.aparte.core.session.AutoStopNotice

// — Auto-stop alert ———————————————————————————————————————————————

@Composable
fun BarAutoStopAlert(
    notice: AutoStopNotice,
    onKeepRecording: () -> Unit,
    onStopNow: () -> Unit,
    modifier: Modifier = Modifier,
    opacity: Int = 85,
) {
    // The content is drawn inside CommandBarTheme so it takes the bar's theme, not the caller's.
    CommandBarTheme {
        BarAutoStopAlertContent(opacity, modifier, notice, onKeepRecording, onStopNow)
    }
}

// — Preview view ——————————————————————————————————————————————————

@Composable
fun BarPreviewView(
    card: AssistantCard,
    actions: BarActions,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    opacity: Int = 85,
) {
    CommandBarTheme {
        BarPreviewViewContent(opacity, modifier, card, actions, onDismiss)
    }
}

// Tooltip for an assistant button: the disabled text when unavailable, a
// "generating" label while this assistant is running, otherwise its name.
private fun assistantGroupTip(assistant: BarAssistant, disabled: String, name: String, id: String): String =
    if (!assistant.available) disabled
    else if (assistant.running.contains(id)) CommandBarStrings.generating(name)
    else name

/**
 * Accepts an Int and ignores it, for callers that need an (Int) -> Unit but have nothing to do
 * with the value.
 */
private fun commandBarNoopInt(@Suppress("UNUSED_PARAMETER") value: Int) {}

/**
 * Writing through the MutableState makes every composable that reads asking recompose with the new
 * value.
 */
private fun commandBarSetAsking(asking: MutableState<Boolean>, value: Boolean) {
    asking.value = value
}
