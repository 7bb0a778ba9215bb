package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private val MenuGap = 4.dp

private val MenuDetailWidth = 236.dp

private val SubmenuOverlap = 5.dp

private val MenuRowHighlighted = SemanticsPropertyKey<Boolean>("MenuRowHighlighted")

@Composable
fun Label(
  text: String,
  style: TextStyle = Mac.type.body,
  color: Color = Mac.colors.label,
  modifier: Modifier = Modifier,
  maxLines: Int = Int.MAX_VALUE,
) =
  BasicText(
    text = text,
    modifier = modifier,
    style = style.copy(color = color),
    overflow = TextOverflow.Ellipsis,
    maxLines = maxLines,
  )

/**
 * When soft wrap is off, overflowing text is clipped rather than ellipsized.
 */
@Composable
fun Label(
  text: AnnotatedString,
  style: TextStyle = Mac.type.body,
  color: Color = Mac.colors.label,
  modifier: Modifier = Modifier,
  maxLines: Int = Int.MAX_VALUE,
  softWrap: Boolean = true,
) =
  BasicText(
    text = text,
    modifier = modifier,
    style = style.copy(color = color),
    overflow = if (softWrap) TextOverflow.Ellipsis else TextOverflow.Clip,
    softWrap = softWrap,
    maxLines = maxLines,
  )

@Composable
fun Heading(
  text: String,
  style: TextStyle = Mac.type.headline,
  color: Color = Mac.colors.label,
  modifier: Modifier = Modifier,
  maxLines: Int = Int.MAX_VALUE,
) =
  Label(
    text,
    style,
    color,
    // Expose the label to accessibility services as a heading.
    modifier.semantics(mergeDescendants = false) { heading() },
    maxLines,
  )

/**
 * The kind's symbol is prefixed only when marked, so the status stays readable without relying on
 * colour.
 */
fun statusText(kind: StatusKind, text: String, marked: Boolean): String =
  if (marked) "${kind.symbol} $text" else text

@Composable
fun StatusText(
  kind: StatusKind,
  text: String,
  style: TextStyle = Mac.type.callout,
  modifier: Modifier = Modifier,
  maxLines: Int = Int.MAX_VALUE,
) {
  val c = Mac.colors
  Label(
    statusText(kind, text, Mac.accessibility.differentiateWithoutColor),
    style,
    when (kind) {
      StatusKind.ERROR -> c.red
      StatusKind.SUCCESS -> c.green
      StatusKind.WARNING -> c.orange
    },
    modifier,
    maxLines,
  )
}

/**
 * Render a [start]/[end]-delimited string as an [AnnotatedString] in which every span between a
 * matching pair carries [background] highlight, optionally rendered bold and underlined. An
 * unclosed span runs to the end of the text.
 */
fun highlighted(
  text: String,
  background: Color,
  start: Char = '\u0002',
  end: Char = '\u0003',
  marked: Boolean = false,
): AnnotatedString {
  val style =
    if (marked)
      SpanStyle(fontWeight = FontWeight.Bold, background = background, textDecoration = TextDecoration.Underline)
    else SpanStyle(background = background)
  return buildAnnotatedString {
    var open = -1
    for (ch in text)
      when (ch) {
        // Offsets are taken from the builder's length, so they index the output text, which never
        // contains the delimiters. A second start while a span is already open is ignored.
        start -> if (open < 0) open = length
        end -> {
          // An end with no open span is dropped and styles nothing. For example, "a", start, "bc",
          // end, "d" yields "abcd" with the style covering offsets 1 until 3.
          if (open >= 0) addStyle(style, open, length)
          open = -1
        }
        else -> append(ch)
      }
    // A span still open when the input runs out is closed at the end of the output.
    if (open >= 0) addStyle(style, open, length)
  }
}
