/*
 * Renders the inline editing controls for one sentence as three separate composables.
 * SentenceEditField copies a SentenceDraft into local text state and reports the result through
 * onSave or onCancel. A draft with a model is shown as a fix suggestion rather than a plain edit.
 * EditedMark reads only flags on a LiveSentence. SentenceStatus reads fixing and notice from a
 * shared SentenceEditor, matched by the sentence key string, and calls back into it to stop a fix
 * or to clear a notice once its timer runs out.
 */
package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.TextArea
import com.dralevo.aparte.ui.designsystem.Tooltip

import kotlinx.coroutines.delay

// ── Inline sentence editing UI ───────────────────────────────────────────
//
// The editing affordances for an individual sentence: the inline editor field
// with its hint and Cancel/Save buttons, the small `(edited)` indicator an
// edited sentence carries, and the fixing/notice status shown under a sentence.

/**
 * The inline sentence editor: a text area pre-filled with the draft's text,
 * a hint or fix suggestion, and Cancel/Save buttons. Enter saves; Shift+Enter
 * does not.
 */
@Composable
fun SentenceEditField(draft: SentenceDraft, onSave: (String) -> Unit, onCancel: () -> Unit) {
    // Keyed on draft, so a new draft discards typed text and reseeds from draft.text, while
    // recomposition with the same draft keeps the user's edits.
    var text by remember(draft) { mutableStateOf(draft.text) }
    // One requester outlives draft changes; the effect below requests focus again for each draft,
    // and runCatching absorbs any exception thrown before the requester is attached to the
    // TextArea.
    val focus = remember { FocusRequester() }
    // Open with the field focused.
    LaunchedEffect(draft) { runCatching { focus.requestFocus() } }
    // Saving needs non-blank text, plus either a model on the draft (which allows saving the text
    // unchanged) or trimmed text that differs from the original. For draft "Hi" with no model, "Hi
    // " gives false and "Hey" gives true; "   " is always false.
    val changed = text.isNotBlank() && (draft.model != null || text.trim() != draft.text.trim())
    // Save — Enter in the field and the button share it.
    val save = remember(text, changed, onSave) { { if (changed) onSave(text) } }
    val c = Mac.colors
    // Keeps the editor's field, hint and buttons out of any surrounding text selection.
    DisableSelection {
        Column(
            modifier = Modifier
                .testTag("sentence-edit")
                .fillMaxWidth()
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // The preview handler sees keys before the TextArea does, so only key-down
                    // events are considered.
                    val enter =
                        event.key == Key.Enter || event.key == Key.NumPadEnter
                    // Plain Enter runs save and is consumed, returning true even when changed is
                    // false, so it never reaches the field. Shift+Enter and other keys fall
                    // through to the field.
                    if (enter && !event.isShiftPressed) {
                        save(); true
                    } else {
                        false
                    }
                },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // onSubmit gets the same save lambda, so the field's own submit path obeys the changed
            // check too; MAX_CHARS is passed as maxLength, and the field grows from one to six
            // lines.
            TextArea(
                value = text,
                onValueChange = { text = it },
                onSubmit = save,
                onCancel = onCancel,
                maxLength = MAX_CHARS,
                modifier = Modifier.fillMaxWidth(),
                focusRequester = focus,
                description = SentenceEditStrings.FIELD,
                minLines = 1,
                maxLines = 6,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a model, the hint is the suggestion text built from that model; otherwise
                // it is the generic hint. Its weight takes the spare width, pushing the buttons to
                // the end.
                val hint =
                    draft.model?.let(SentenceEditStrings::suggestion) ?: SentenceEditStrings.HINT
                Label(
                    text = hint,
                    style = Mac.type.caption,
                    color = c.secondaryLabel,
                    modifier = Modifier.weight(1f)
                        .then(if (draft.model != null) Modifier.testTag("sentence-fix-suggestion") else Modifier),
                    maxLines = 1,
                )
                // Tagged as dismissing the fix when a model is present, but it calls the same
                // onCancel either way.
                PushButton(
                    SentenceEditStrings.CANCEL,
                    onClick = onCancel,
                    element = if (draft.model != null) ElementId.DISMISS_SENTENCE_FIX else ElementId.CANCEL,
                )
                // Disabled while changed is false, matching the guard inside save.
                PushButton(
                    SentenceEditStrings.SAVE,
                    onClick = save,
                    prominent = true,
                    enabled = changed,
                    element = ElementId.SAVE_SENTENCE,
                )
            }
        }
    }
}

/**
 * The `(edited)` indicator — shown only on an ended sentence that has been
 * edited, with [SentenceEditStrings.tip] as its tooltip.
 */
@Composable
fun EditedMark(sentence: LiveSentence) {
    // Both edited and ends must be true; any other combination renders nothing.
    if (!sentence.edited || !sentence.ends) return
    val tip = SentenceEditStrings.tip(sentence)
    DisableSelection {
        Tooltip(tip, modifier = Modifier.testTag("sentence-edited")) {
            Label(
                text = SentenceEditStrings.EDITED,
                style = Mac.type.caption,
                color = Mac.colors.tertiaryLabel,
                modifier = Modifier.semantics {
                    // Joins the mark and its tooltip text with a period, so accessibility services
                    // get the tooltip content as well.
                    contentDescription = "${SentenceEditStrings.EDITED}. $tip"
                },
                maxLines = 1,
            )
        }
    }
}

/**
 * The fixing/notice status for sentence [key]: a label with a Cancel button
 * while [editor] is fixing it, or a notice that dismisses itself after
 * [NOTICE_MS].
 */
@Composable
fun SentenceStatus(key: String, editor: SentenceEditor) {
    val c = Mac.colors
    // notice pairs a sentence key with a message; only a message for this key is kept, and any
    // other key gives null.
    val notice = editor.notice?.takeIf { it.first == key }?.second
    // Remembered per editor so the Cancel button gets a stable callback across recompositions.
    val onStop = remember(editor) { { editor.stop() } }
    // Fixing takes priority: while this key is being fixed, any notice for it is hidden and its
    // timer is not started.
    if (editor.fixing == key) {
        DisableSelection {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Label(
                    text = SentenceEditStrings.FIXING,
                    style = Mac.type.caption,
                    color = c.secondaryLabel,
                    modifier = Modifier.testTag("sentence-fixing"),
                    maxLines = 1,
                )
                PushButton(
                    SentenceEditStrings.CANCEL,
                    onClick = onStop,
                    element = ElementId.DISMISS_SENTENCE_FIX,
                )
            }
        }
    } else if (notice != null) {
        // Keyed on key and notice, so a new message restarts the countdown. Leaving composition,
        // for example when fixing starts again, cancels it before dismissNotice runs.
        LaunchedEffect(key, notice) {
            delay(NOTICE_MS)
            editor.dismissNotice()
        }
        DisableSelection {
            Label(
                text = notice,
                style = Mac.type.caption,
                color = c.secondaryLabel,
                modifier = Modifier.testTag("sentence-fix-notice"),
            )
        }
    }
}

/**
 * Upper bound on editor text, handed to TextArea as maxLength.
 */
private const val MAX_CHARS = 20_000
/**
 * How long a notice stays before SentenceStatus dismisses it: 6,000 ms, that is six seconds.
 */
private const val NOTICE_MS = 6_000L
