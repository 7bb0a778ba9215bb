/*
 * Provides the design system's text-entry controls: a pill-shaped search field, a single-line
 * input that can mask and reveal secrets, a message composer row with leading and trailing slots,
 * and a multi-line area with a length cap. Each control wraps BasicTextField with an interaction
 * source whose focus state swaps the border for a focus ring. Each one also has a preview key
 * handler that catches Enter and Escape before the field sees them. TextInput, MessageField and
 * TextArea keep a remembered TextFieldValue so selection survives recomposition, rebuild it
 * whenever the caller's value differs, and forward only text changes. Shift-Enter line breaks go
 * through withBreak at the end of the file.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Default minimum visible line count for TextArea.
 */
private const val MIN_LINES = 4
/**
 * Maximum visible lines for TextInput and MessageField once their text contains a line break;
 * without a break they stay at one line.
 */
private const val BREAK_LINES = 6
/**
 * Outer size of the show/hide password button in TextInput; REVEAL_ICON below is the glyph size
 * inside it.
 */
private val REVEAL_BUTTON = 18.dp
private val REVEAL_ICON = 14.dp
/**
 * Default maximum visible line count for TextArea; longer text scrolls inside the field.
 */
private const val MAX_LINES = 8
// Percentage of maxLength at which the TextArea counter appears.
private const val COUNT_FROM = 90

/** Single-line search field with a search glyph and a clear button; Escape clears the text. */
@Composable
fun SearchField(
  value: String,
  onValueChange: (String) -> Unit,
  modifier: Modifier = Modifier,
  placeholder: String? = FieldStrings.SEARCH,
  focusRequester: FocusRequester? = null,
) {
  val theme = Mac.theme
  val palette = theme.palette
  // Passed to BasicTextField so that focused tracks the field's own focus and drives the border
  // width and color.
  val interactionSource = remember { MutableInteractionSource() }
  val focused by interactionSource.collectIsFocusedAsState()
  val shape = CircleShape
  BasicTextField(
    value = value,
    onValueChange = onValueChange,
    interactionSource = interactionSource,
    singleLine = true,
    textStyle = theme.type.body.copy(color = palette.label),
    cursorBrush = SolidColor(palette.accent),
    modifier =
      modifier
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .clip(shape)
        .background(
          if (theme.dark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.05f)
        )
        .border(
          width =
            when {
              // Focus takes precedence; the increased-contrast hairline applies only when
              // unfocused, and otherwise there is no border at all.
              focused -> 2.dp
              theme.contrast.increased -> theme.contrast.hairline
              else -> 0.dp
            },
          color = if (focused) palette.focusRing else theme.contrast.border(Color.Transparent),
          shape = shape,
        )
        .onPreviewKeyEvent { event ->
          if (event.type == KeyEventType.KeyDown && event.key == Key.Escape && value.isNotEmpty()) {
            // Escape is consumed only when there is text to clear; on an empty field the handler
            // returns false, so the key still reaches enclosing handlers.
            onValueChange("")
            true
          } else {
            false
          }
        }
        .semantics { contentDescription = placeholder.orEmpty() },
    decorationBox = { inner ->
      Row(
        modifier = Modifier.heightIn(SearchFields.Height).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        // The search glyph is decorative, so its semantics are cleared and it adds no extra
        // accessibility node.
        GlyphIcon(
          glyph = Glyph.SEARCH,
          tint = palette.secondaryLabel,
          size = 13.dp,
          modifier = Modifier.clearAndSetSemantics {},
        )
        // The placeholder and the real text share one TopStart box, so the placeholder sits
        // exactly where typed text will appear and disappears with the first character.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
          if (value.isEmpty()) {
            Label(placeholder.orEmpty(), theme.type.body, palette.placeholder, maxLines = 1)
          }
          inner()
        }
        // The clear control exists only while there is text, and it sends the same empty string
        // that Escape does.
        if (value.isNotEmpty()) {
          Label(
            "×",
            theme.type.body,
            palette.tertiaryLabel,
            modifier =
              Modifier.focusRing(CircleShape)
                .clickable(role = Role.Button) { onValueChange("") }
                .semantics { contentDescription = FieldStrings.CLEAR },
            maxLines = 1,
          )
        }
      }
    },
  )
}

/**
 * The text-input atom: a focus-ringed field that starts with its whole text selected.
 *
 * Revealable when [secure]: the text is masked until the eye button shows it in place. Enter
 * submits, Shift-Enter inserts a line break (not for secrets), Escape cancels.
 */
@Composable
fun TextInput(
  value: String,
  onValueChange: (String) -> Unit,
  onSubmit: () -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
  focusRequester: FocusRequester? = null,
  description: String? = null,
  secure: Boolean = false,
  placeholder: String? = null,
) {
  val theme = Mac.theme
  val palette = theme.palette
  val interactionSource = remember { MutableInteractionSource() }
  val focused by interactionSource.collectIsFocusedAsState()
  val shape = RoundedCornerShape(5.dp)
  // Local reveal toggle, flipped only by the eye button; the text is masked while secure is true
  // and this is false.
  var reveal by remember { mutableStateOf(false) }
  val obscure = secure && !reveal
  // Remembered without a key, so the whole-text selection applies only on first composition. For
  // example, "abc" starts selected as 0..3, and the first keystroke replaces it.
  var field by remember {
    mutableStateOf(TextFieldValue(value, TextRange(0, value.length)))
  }
  // When the caller's value differs from the local copy, the local value is rebuilt with the caret
  // at the end. This happens after an outside change, or when the caller did not adopt a typed
  // edit, in which case its old text comes back.
  if (field.text != value) {
    field = TextFieldValue(value, TextRange(value.length))
  }

  // A secure field is always single-line. Otherwise the field becomes multi-line only after a
  // break exists, and since plain Enter submits, the first break can only come from Shift-Enter.
  BasicTextField(
    value = field,
    onValueChange = { next ->
      field = next
      if (next.text != value) onValueChange(next.text)
    },
    interactionSource = interactionSource,
    singleLine = secure || !field.text.contains('\n'),
    maxLines = if (!secure && field.text.contains('\n')) BREAK_LINES else 1,
    visualTransformation =
      if (obscure) PasswordVisualTransformation() else VisualTransformation.None,
    textStyle = theme.type.body.copy(color = palette.label),
    cursorBrush = SolidColor(palette.accent),
    modifier =
      modifier
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .clip(shape)
        .background(palette.textBackground)
        .border(
          width = if (focused) 2.dp else theme.contrast.hairline,
          color = if (focused) palette.focusRing else theme.contrast.border(palette.separator),
          shape = shape,
        )
        .onPreviewKeyEvent { event ->
          if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
          // Runs in the preview pass so Enter never reaches BasicTextField; every Enter path
          // returns true.
          when (event.key) {
            Key.Enter,
            Key.NumPadEnter -> {
              // Shift-Enter inserts a break only for non-secret text; for a secure field it falls
              // through and submits. The caller is notified directly because a programmatic change
              // to field does not pass through BasicTextField's onValueChange.
              if (event.isShiftPressed && !secure) {
                field = field.withBreak()
                onValueChange(field.text)
              } else {
                onSubmit()
              }
              true
            }
            Key.Escape -> {
              // Escape is always consumed here, even when the field is empty, unlike SearchField.
              onCancel()
              true
            }
            else -> false
          }
        }
        .then(
          (description ?: placeholder)?.let { label ->
            Modifier.semantics { contentDescription = label }
          } ?: Modifier
        )
        .padding(horizontal = 7.dp, vertical = 5.dp),
    decorationBox = { inner ->
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
          if (placeholder != null && field.text.isEmpty()) {
            // The placeholder uses the reading body style, while the entered text uses the plain
            // body style.
            Label(placeholder, theme.type.reading().body, palette.placeholder, maxLines = 1)
          }
          inner()
        }
        // The eye button appears only for secure fields; its glyph and tooltip describe the action
        // the next click will take, based on reveal.
        if (secure) {
          ToolbarButton(
            glyph = if (reveal) Glyph.EYE_SLASH else Glyph.EYE,
            tooltip = if (reveal) FieldStrings.HIDE_PASSWORD else FieldStrings.SHOW_PASSWORD,
            onClick = { reveal = !reveal },
            size = REVEAL_BUTTON,
            iconSize = REVEAL_ICON,
            modifier = Modifier.testTag("text-input-reveal"),
          )
        }
      }
    },
  )
}

/**
 * The message composer body: a field that grows to several lines once it holds a line break,
 * between [leading] and [trailing] slots. Enter submits, Shift-Enter inserts a line break,
 * Escape cancels; tapping anywhere on the chrome focuses the field.
 */
@Composable
fun MessageField(
  value: String,
  onValueChange: (String) -> Unit,
  onSubmit: () -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
  inputModifier: Modifier = Modifier,
  placeholder: String? = null,
  leading: @Composable RowScope.() -> Unit = {},
  trailing: @Composable RowScope.() -> Unit = {},
) {
  val theme = Mac.theme
  val palette = theme.palette
  val interactionSource = remember { MutableInteractionSource() }
  val focused by interactionSource.collectIsFocusedAsState()
  // Owned by this composable and not exposed; the tap handler on the surrounding row uses it to
  // focus the field.
  val focusRequester = remember { FocusRequester() }
  val shape = RoundedCornerShape(Radius.composer)
  var field by remember {
    // The caret starts at the end of any initial text, and the same position is used when the text
    // is replaced from outside.
    mutableStateOf(TextFieldValue(value, TextRange(value.length)))
  }
  if (field.text != value) {
    field = TextFieldValue(value, TextRange(value.length))
  }
  // The tap detector sits on the whole row, so taps on the padding or chrome around the field also
  // request focus.
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(2.dp),
    modifier =
      modifier
        .heightIn(min = 44.dp)
        .clip(shape)
        .background(palette.label.copy(alpha = theme.contrast.fillAlpha(0.06f)))
        .border(
          width = if (focused) 1.5.dp else theme.contrast.hairline,
          color = if (focused) palette.focusRing else theme.contrast.border(palette.separator),
          shape = shape,
        )
        .pointerInput(Unit) { detectTapGestures { focusRequester.requestFocus() } }
        .padding(start = 8.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
  ) {
    // The caller's leading content comes first, followed by a fixed 6dp gap before the text field.
    leading()
    Spacer(Modifier.width(6.dp))
    // The weight is applied to inputModifier inside the row, so the field fills whatever width the
    // leading and trailing slots leave.
    BasicTextField(
      value = field,
      onValueChange = { next ->
        field = next
        if (next.text != value) onValueChange(next.text)
      },
      interactionSource = interactionSource,
      singleLine = !field.text.contains('\n'),
      maxLines = if (field.text.contains('\n')) BREAK_LINES else 1,
      textStyle = theme.type.reading().body.copy(color = palette.label),
      cursorBrush = SolidColor(palette.accent),
      modifier =
        inputModifier.weight(1f)
          .focusRequester(focusRequester)
          .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (event.key) {
              Key.Enter,
              Key.NumPadEnter -> {
                // Unlike TextInput there is no secure mode here, so Shift-Enter always inserts a
                // break through withBreak and reports the new text itself.
                if (event.isShiftPressed) {
                  field = field.withBreak()
                  onValueChange(field.text)
                } else {
                  onSubmit()
                }
                true
              }
              Key.Escape -> {
                onCancel()
                true
              }
              else -> false
            }
          }
          .then(
            placeholder?.let { label -> Modifier.semantics { contentDescription = label } }
              ?: Modifier
          )
          .padding(vertical = 6.dp),
      decorationBox = { inner ->
        Box(contentAlignment = Alignment.TopStart) {
          if (placeholder != null && field.text.isEmpty()) {
            // The placeholder is drawn in the plain body style, while typed text uses the reading
            // body style.
            Label(placeholder.orEmpty(), theme.type.body, palette.placeholder, maxLines = 1)
          }
          inner()
        }
      },
    )
    // The caller's trailing content sits at the end of the row, after the weighted field.
    trailing()
  }
}

/**
 * A multi-line text area capped at [maxLength] characters. A counter appears once the text
 * reaches [COUNT_FROM] percent of the cap and turns red at the cap itself.
 *
 * Meta-Enter submits, Enter adds a line, Escape cancels. [FieldStrings.count] formats the counter.
 */
@Composable
fun TextArea(
  value: String,
  onValueChange: (String) -> Unit,
  onSubmit: () -> Unit,
  onCancel: () -> Unit,
  maxLength: Int,
  modifier: Modifier = Modifier,
  focusRequester: FocusRequester? = null,
  description: String? = null,
  placeholder: String? = null,
  minLines: Int = MIN_LINES,
  maxLines: Int = MAX_LINES,
  style: TextStyle? = null,
  onSelectionChange: ((TextRange) -> Unit)? = null,
  readOnly: Boolean = false,
) {
  val theme = Mac.theme
  val palette = theme.palette
  val interactionSource = remember { MutableInteractionSource() }
  val focused by interactionSource.collectIsFocusedAsState()
  val shape = RoundedCornerShape(5.dp)
  // The caret starts at the end of the initial text; the selection collapses to a single point.
  var field by remember {
    mutableStateOf(TextFieldValue(value, TextRange(value.length)))
  }
  // The new caret position comes from Carets.after, given the old text, the new text and the old
  // selection end; the result is always a collapsed selection.
  if (field.text != value) {
    // The text changed from outside: place the caret relative to the previous one.
    field =
      TextFieldValue(
        value,
        TextRange(Carets.after(field.text, value, field.selection.end)),
      )
  }
  // The caller's modifier sizes the column; the field inside it always fills the column's width,
  // and the counter is placed below it.
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(3.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Text past maxLength is truncated while the selection from the edit is kept. For example,
    // with maxLength 10 and a paste that yields 14 characters, only the first 10 remain.
    // onSelectionChange fires on every edit, including caret moves that leave the text unchanged.
    BasicTextField(
      value = field,
      onValueChange = { next ->
        // Clamp to maxLength as the user types.
        val clamped =
          if (next.text.length > maxLength) next.copy(text = next.text.take(maxLength)) else next
        field = clamped
        onSelectionChange?.invoke(clamped.selection)
        if (clamped.text != value) onValueChange(clamped.text)
      },
      readOnly = readOnly,
      interactionSource = interactionSource,
      maxLines = maxLines,
      minLines = minLines,
      textStyle = (style ?: theme.type.body).copy(color = palette.label),
      cursorBrush = SolidColor(palette.accent),
      modifier =
        Modifier.fillMaxWidth()
          .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
          .clip(shape)
          .background(palette.textBackground)
          .border(
            width = if (focused) 2.dp else theme.contrast.hairline,
            color = if (focused) palette.focusRing else theme.contrast.border(palette.separator),
            shape = shape,
          )
          .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only Meta-Enter is intercepted; plain Enter returns false, so BasicTextField inserts
            // the line itself.
            when {
              (event.key == Key.Enter || event.key == Key.NumPadEnter) && event.isMetaPressed -> {
                onSubmit()
                true
              }
              event.key == Key.Escape -> {
                onCancel()
                true
              }
              else -> false
            }
          }
          .then((description ?: placeholder)?.let { Modifier.semantics { contentDescription = it } } ?: Modifier)
          .padding(horizontal = 7.dp, vertical = 5.dp),
      decorationBox = { inner ->
        Box(contentAlignment = Alignment.TopStart) {
          if (placeholder != null && field.text.isEmpty()) {
            // The placeholder uses the same style as the text, so both line up when a custom style
            // is given.
            Label(placeholder, style ?: theme.type.body, palette.placeholder)
          }
          inner()
        }
      },
    )
    // The counter only shows once the text is near its cap.
    if (value.length.toLong() * 100 >= maxLength.toLong() * COUNT_FROM) {
      // The counter appears once length × 100 ≥ maxLength × COUNT_FROM, computed in Long to avoid
      // Int overflow. For example, with maxLength 200 it appears at 180 characters and turns red
      // at 200. The count uses the caller's value rather than the local field.
      Label(
        FieldStrings.count(value.length, maxLength),
        theme.type.caption,
        if (value.length >= maxLength) palette.red else palette.secondaryLabel,
        modifier = Modifier.align(Alignment.End).testTag("text-area-count"),
        maxLines = 1,
      )
    }
  }
}

/** Replaces the selection with a line break and puts the caret after it. */
fun TextFieldValue.withBreak(): TextFieldValue {
  // selection.min and selection.max order a backward selection. For example, "abcd" with selection
  // 3..1 becomes "a\nd" with the caret at 2, and a collapsed caret at 2 gives "ab\ncd" with the
  // caret at 3.
  val start = selection.min
  return TextFieldValue(text.replaceRange(start, selection.max, "\n"), TextRange(start + 1))
}
