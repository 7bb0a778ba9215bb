package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.localBubbleLabel
import com.dralevo.aparte.ui.designsystem.secondaryClick

// Shows the content with text selection enabled, or with selection disabled.
@Composable
private fun SelectableIf(enabled: Boolean, content: @Composable () -> Unit) {
    if (enabled) content() else DisableSelection(content)
}

// Draws one sentence of the live transcript with its highlight and menu.
@Composable
private fun SentenceText(
    sentence: LiveSentence,
    text: AnnotatedString,
    highlighted: Boolean,
    hasMenu: Boolean,
    modifier: Modifier = Modifier,
    onMenu: () -> Unit,
) {
    val c = Mac.colors
    val accessibility = Mac.accessibility
    val onBubble = localBubbleLabel.current
    // When the user asks not to rely on color alone, sentences that are not
    // final yet are also set in italic.
    val style =
        if (!sentence.final && accessibility.differentiateWithoutColor) {
            Mac.type.body.copy(fontStyle = FontStyle.Italic)
        } else {
            Mac.type.body
        }
    // Unfinished sentences are dimmed: 80% of the bubble color inside a bubble, otherwise the
    // secondary label color.
    val textColor: Color =
        if (sentence.final) {
            onBubble ?: c.label
        } else if (onBubble != null) {
            onBubble.copy(alpha = 0.8f)
        } else {
            c.secondaryLabel
        }
    // Inside a bubble the highlight is tinted from the bubble color, elsewhere from the accent.
    // When color alone must not carry meaning, a cited mark is also drawn.
    val focusModifier =
        if (highlighted) {
            Modifier
                .background(
                    color = if (onBubble != null) onBubble.copy(alpha = 0.25f) else c.accent.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(4.dp),
                ).then(if (accessibility.differentiateWithoutColor) Modifier.citedMark(c.accent) else Modifier)
                .testTag("focused-sentence")
        } else {
            Modifier
        }
    // Secondary click is attached only when a menu exists.
    val menuModifier = if (hasMenu) Modifier.secondaryClick(onClick = onMenu) else Modifier
    Label(
        annotatedText = text,
        style = style,
        color = textColor,
        modifier =
            modifier
                .then(focusModifier)
                .then(menuModifier)
                .semantics { sentenceTextSemantics(sentence, this) },
    )
}

private fun Modifier.citedMark(color: Color): Modifier = drawBehind {
    // The stroke is centred on the line, so an x of half its width keeps the 1dp mark inside the
    // left edge; at 2 px per dp it covers 0 to 2 px.
    val x = 1.dp.toPx() / 2
    drawLine(
        color = color,
        start = Offset(x = x, y = 0f),
        end = Offset(x = x, y = size.height),
        strokeWidth = 1.dp.toPx(),
    )
}

private fun sentenceTextSemantics(sentence: LiveSentence, semantics: SemanticsPropertyReceiver) {
    val stamp = formatStamp(sentence.at)
    // A speaker label always takes precedence; without one, the wording depends on whether the
    // sentence is final.
    val attribution = sentence.speakerLabel ?: if (sentence.final) "Us / you" else "Guess"
    val confidence = if (sentence.final) "" else ", unconfirmed"
    // Example: an unfinished sentence with no speaker label reads "[<stamp>] Guess, unconfirmed:
    // <text>".
    semantics.contentDescription = "[$stamp] $attribution$confidence: ${sentence.text}"
}
