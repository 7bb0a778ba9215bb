package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.CommonStrings

// ── Dialogs & menus ────────────────────────────────────────────

/**
 * A confirm sheet — a modal card that asks before an action. Cancel/confirm
 * sit in the sheet's footer. [destructive] renders the confirm [PushButton]
 * in its destructive variant.
 */
@Composable
fun ConfirmSheet(
    title: String,
    confirm: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    message: String? = null,
    destructive: Boolean = true,
    enabled: Boolean = true,
    element: ElementId? = null,
    cancel: String = CommonStrings.CANCEL,
    body: @Composable () -> Unit = {},
) {
    Sheet(
        title = title,
        onDismiss = onCancel,
        modifier = modifier,
        actions = {
            PushButton(cancel, onCancel, element = ElementId.CANCEL)
            PushButton(
                confirm,
                onConfirm,
                prominent = true,
                destructive = destructive,
                enabled = enabled,
                element = element,
            )
        },
    ) {
        Heading(title, Mac.type.headline)
        // An extra caption under the title reads as MUTED (secondaryLabel),
        // not as the body's ink.
        if (message != null) Label(message, Mac.type.body, Mac.colors.secondaryLabel)
        body()
    }
}

/**
 * A one-line text-entry sheet. OWNS its field state, seeded from [initial];
 * the submit button is disabled while [valid] rejects the text.
 */
@Composable
fun TextPromptSheet(
    title: String,
    initial: String,
    confirm: String,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    placeholder: String? = null,
    caption: String? = null,
    maxLength: Int = Int.MAX_VALUE,
    valid: (String) -> Boolean = { true },
    element: ElementId? = null,
) {
    // Keyed on initial, so a new seed resets the field. The seed is trimmed to maxLength so the
    // field never starts over the limit.
    var text by remember(initial) { mutableStateOf(initial.take(maxLength)) }
    val focus = remember { FocusRequester() }
    // Focus is asked for once per seed. A failed request is swallowed, leaving the sheet open
    // without a focused field.
    LaunchedEffect(initial) { runCatching { focus.requestFocus() } }
    val canSubmit = valid(text)
    // Keyboard submit reaches this too, so the validity check here stops it even though the button
    // is already disabled.
    val submit = { if (canSubmit) onConfirm(text) }

    Sheet(
        title = title,
        onDismiss = onCancel,
        modifier = modifier,
        actions = {
            PushButton(CommonStrings.CANCEL, onCancel, element = ElementId.CANCEL)
            PushButton(confirm, submit, prominent = true, enabled = canSubmit, element = element)
        },
    ) {
        Heading(title, Mac.type.headline)
        if (caption != null) Label(caption, Mac.type.callout, Mac.colors.secondaryLabel)
        // Every edit, a paste included, is cut to maxLength, so text never exceeds it.
        TextInput(
            value = text,
            onValueChange = { text = it.take(maxLength) },
            onSubmit = submit,
            onCancel = onCancel,
            placeholder = placeholder,
            description = description,
            focusRequester = focus,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A toolbar button that drops an [ActionMenu] — the button and its menu are one
 * composition so the trigger anchors its own popup. The OWNER keeps deciding
 * the items; this only owns the open/closed flag.
 */
@Composable
fun MenuButton(
    glyph: Glyph,
    description: String,
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    enabled: Boolean = items.isNotEmpty(),
    element: ElementId? = null,
    alignEnd: Boolean = false,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        // With the default enabled, an empty items list disables the button, so an empty menu
        // never opens.
        ToolbarButton(
            glyph,
            description,
            { open = true },
            modifier,
            enabled = enabled,
            tooltip = description,
            iconSize = ToolbarButtonDefaults.LargeIcon,
            element = element,
        )
        // Inside the same Box, so the popup anchors to the button. Dismissal only clears the flag;
        // the items stay as the owner passed them.
        ActionMenu(open, items, { open = false }, alignEnd)
    }
}
