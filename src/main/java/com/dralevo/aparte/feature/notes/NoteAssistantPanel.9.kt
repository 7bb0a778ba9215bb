package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.assistant.AttachmentChips
import com.dralevo.aparte.ui.assistant.PendingFile
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Radius
import com.dralevo.aparte.ui.designsystem.SendButton
import com.dralevo.aparte.ui.designsystem.SendButtons
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults
import com.dralevo.aparte.ui.designsystem.isPaste
import com.dralevo.aparte.ui.designsystem.pasted
import com.dralevo.aparte.ui.designsystem.tracked

// The chat composer: attachments, the text field and the send or stop control.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun WritableChatComposer(
    input: String,
    attached: List<PendingFile>,
    canAttach: Boolean,
    canSend: Boolean,
    busy: Boolean,
    placeholder: String,
    chat: ChatInput,
    sendElement: ElementId,
    stopElement: ElementId,
    @Suppress("MagicNumber") modifier: Modifier =
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp),
    large: Boolean = false,
) {
    val c = Mac.colors
    val theme = Mac.theme
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AttachmentChips(attached, onRemove = chat::removeFile, onToggleVision = chat::toggleImage)
        val source = remember { MutableInteractionSource() }
        // Focus drives the border below: 1.5dp in the focus-ring colour when focused, otherwise
        // the theme's hairline and separator border.
        val focused by source.collectIsFocusedAsState()
        val shape = RoundedCornerShape(Radius.composer)
        // Holding a TextFieldValue, not just the string, keeps the caret and selection across
        // recompositions. It starts with the caret after the last character.
        var field by remember { mutableStateOf(TextFieldValue(input, TextRange(input.length))) }
        // Follow input changed from outside, with the caret at the end.
        if (field.text != input) field = TextFieldValue(input, TextRange(input.length))
        // Enter and the send button share this one callback, so both go through
        // tracked(sendElement).
        val send = tracked(sendElement) { chat.send() }
        @Suppress("MagicNumber") val height = if (large) 44.dp else 40.dp
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = height)
                .clip(shape)
                .background(c.label.copy(alpha = theme.contrast.fillAlpha(0.06f)))
                .border(
                    if (focused) 1.5.dp else theme.contrast.hairline,
                    if (focused) c.focusRing else theme.contrast.border(c.separator),
                    shape,
                )
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The attach button is left out entirely, not disabled, when attaching isn't allowed.
            if (canAttach) {
                ToolbarButton(
                    Glyph.PAPERCLIP,
                    NoteStrings.ATTACH_REQUEST,
                    onClick = chat::attach,
                    modifier = Modifier.testTag("note-attach-request"),
                    tooltip = NoteStrings.ATTACH_REQUEST,
                    iconButton = ToolbarButtonDefaults.largeIcon,
                    element = ElementId.ATTACH_TO_REQUEST,
                )
            }
            // Reading body when `large`, otherwise the body style with an 18sp line height.
            val style = if (large) theme.type.reading().body else theme.type.body.copy(lineHeight = 18.sp)
            // The field grows from one to seven lines and scrolls past that. The Row's minimum
            // height keeps a single line at 40dp, or 44dp when large.
            BasicTextField(
                value = field,
                onValueChange = { new ->
                    field = new
                    if (new.text != input) chat.onInputChange(new.text)
                },
                textStyle = style.copy(color = c.label),
                cursorBrush = SolidColor(c.accent),
                maxLines = 7,
                minLines = 1,
                modifier =
                    Modifier.weight(1f)
                        .testTag("note-input")
                        // Intercept a clipboard file before the field takes the paste.
                        // Plain text falls through to the underlying field.
                        .onPreviewKeyEvent { ev ->
                            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // A paste key is consumed only when the clipboard holds files and
                            // chat.drop accepts them. Otherwise it returns false, so the field
                            // pastes the text itself.
                            if (ev.isPaste) {
                                val p = pasted()
                                return@onPreviewKeyEvent p.files.isNotEmpty() && chat.drop(p)
                            }
                            // Enter without Shift sends and consumes the key. Shift+Enter returns
                            // false, so the field inserts a newline.
                            if ((ev.key == Key.Enter || ev.key == Key.NumPadEnter) && !ev.isShiftPressed) {
                                send()
                                true
                            } else {
                                false
                            }
                        }
                        .semantics { testTagsAsResourceId = true }
                        .padding(horizontal = 2.dp, vertical = 5.dp),
                interactionSource = source,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder uses the field's own style with a dimmer colour. It is
                        // drawn under the inner field in the same Box, so the caret stays visible
                        // while the field is empty.
                        if (field.text.isEmpty()) {
                            BasicText(
                                placeholder,
                                style = (if (large) theme.type.reading().body else theme.type.body.copy(lineHeight = 18.sp))
                                    .copy(color = c.tertiaryLabel),
                            )
                        }
                        inner()
                    }
                },
            )
            // While busy, the stop control takes the send button's place.
            if (busy) {
                ToolbarButton(
                    Glyph.STOP,
                    NoteStrings.STOP,
                    onClick = chat::stop,
                    modifier = Modifier.testTag("note-stop"),
                    tint = c.label,
                    tooltip = NoteStrings.STOP,
                    iconButton = ToolbarButtonDefaults.largeIcon,
                    element = stopElement,
                )
            } else {
                SendButton(
                    onClick = { send() },
                    enabled = canSend,
                    size = if (large) SendButtons.size else SendButtons.compact,
                    description = NoteStrings.SEND_HELP,
                    contentDescription = NoteStrings.SEND,
                    modifier = Modifier.testTag("note-send"),
                )
            }
        }
    }
}
