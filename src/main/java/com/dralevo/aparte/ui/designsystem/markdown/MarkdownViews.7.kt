package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LinkLabel
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacCode

/** Syntax-tints [text] with the colors of the [code] palette. */
fun highlight(text: String, language: String?, code: MacCode): AnnotatedString = buildAnnotatedString {
    // The raw text goes in first because token start and end offsets index into it; every token
    // range must lie within text.length.
    append(text)
    for (token in CodeHighlight.tokens(text, language)) {
        val color = when (token.kind) {
            TokenKind.KEYWORD -> code.keyword
            TokenKind.STRING -> code.string
            TokenKind.COMMENT -> code.comment
            TokenKind.NUMBER -> code.number
            TokenKind.KEY -> code.key
        }
        addStyle(SpanStyle(color = color), token.start, token.end)
    }
}

/**
 * Render an [Inline] body into an [AnnotatedString]. Bold → SemiBold, italic → Italic,
 * strike → LineThrough, inline code → [MacCode.background] + mono, link → accent, underlined
 * on hover (open hands off to [open]).
 */
fun rich(
    inline: Inline,
    link: Color,
    code: MacCode,
    mono: androidx.compose.ui.text.TextStyle,
    open: (String) -> Unit,
): AnnotatedString = buildAnnotatedString {
    // Span offsets index into inline.text, so it must be appended before any style or link is
    // added.
    append(inline.text)
    inline.spans.forEach { span ->
        when (span.kind) {
            SpanKind.BOLD -> addStyle(SpanStyle(fontWeight = FontWeight.SemiBold), span.start, span.end)
            SpanKind.ITALIC -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), span.start, span.end)
            SpanKind.STRIKE -> addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), span.start, span.end)
            SpanKind.CODE -> addStyle(
                SpanStyle(fontFamily = mono.fontFamily, background = code.background),
                span.start,
                span.end,
            )
            SpanKind.LINK -> {
                // A link span with no url is skipped, so its text keeps only the other spans'
                // styles; return@forEach moves on to the next span rather than leaving the
                // builder.
                val url = span.url ?: return@forEach
                addLink(
                    LinkAnnotation.Url(
                        url = url,
                        styles = TextLinkStyles(
                            style = SpanStyle(color = link),
                            hoveredStyle = SpanStyle(color = link, textDecoration = TextDecoration.Underline),
                        ),
                        linkInteractionListener = { open(url) },
                    ),
                    span.start,
                    span.end,
                )
            }
        }
    }
}

/**
 * An inline-rendered text run with link dispatch through the [MarkdownHost]; styling is done by
 * [rich]. The link handler is remembered per host.
 */
@Composable
private fun RichText(
    inline: Inline,
    host: MarkdownHost,
    style: TextStyle,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    val c = Mac.colors
    val code = Mac.code
    val mono = Mac.type.mono
    // Keyed on host, so the lambda passed into the link annotations is rebuilt only when the host
    // changes, not on every recomposition.
    val open = remember(host) { { url: String -> host.handle(richTextLinkHandler(host, url)) } }
    val text = host.text(rich(inline, c.accent, code, mono, open))
    // Only copy when an alignment is given, so the caller's style keeps its own alignment
    // otherwise.
    val s = if (textAlign != null) style.copy(textAlign = textAlign) else style
    // Any LINK span selects LinkLabel, which handles link interaction; runs without links use the
    // plain Label.
    if (inline.spans.any { it.kind == SpanKind.LINK }) {
        LinkLabel(text, s, c.label, modifier)
    } else {
        Label(text, s, c.label, modifier)
    }
}

@Composable
private fun headingText(block: Block.Heading, host: MarkdownHost) {
    // semantics { heading() } marks the run as a heading for accessibility; the tag lets tests
    // find it.
    RichText(
        inline = block.inline,
        host = host,
        style = headingStyle(block.level),
        modifier = Modifier
            .testTag("markdown-heading")
            .semantics { heading() },
    )
}

@Composable
private fun headingChips(host: MarkdownHost, block: Block.Heading) {
    host.Chips(block.inline.citations)
}
