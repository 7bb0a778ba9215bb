package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacIcon
import com.dralevo.aparte.ui.designsystem.accessibilityGroup

/**
 * An exhaustive when, so a new CellAlign value fails to compile until it is mapped here.
 */
private fun align(align: CellAlign): TextAlign =
    when (align) {
        CellAlign.START -> TextAlign.Start
        CellAlign.CENTER -> TextAlign.Center
        CellAlign.END -> TextAlign.End
    }

// Code block: a non-selectable header row above horizontally scrollable highlighted code.
@Composable
private fun CodeView(block: Block.Code, host: MarkdownHost) {
    val c = Mac.colors
    val code = Mac.code
    val shape = RoundedCornerShape(6.dp)
    // Keyed on the text, the language and the code palette, so highlighting reruns only when one
    // of them changes, including a theme switch, and not on every recomposition.
    val highlighted = remember(block.text, block.language, code) {
        highlight(block.text, block.language, code)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("markdown-code")
            .accessibilityGroup(MarkdownStrings.code(block.language))
            .clip(shape)
            .background(code.background, shape)
            .padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 8.dp),
    ) {
        // Keeps the language label and action buttons out of text selection, so a copied selection
        // holds only code.
        DisableSelection {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Weight pushes the actions to the end; with no language, the label falls back to
                // "code".
                Text(
                    text = block.language ?: "code",
                    modifier = Modifier.weight(1f),
                    color = c.graphiteQuaternary,
                    style = Mac.type.caption.copy(fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium),
                )
                // Copies the raw block text, ignoring any current selection.
                CodeAction(MarkdownStrings.COPY_CODE, MacIcon.copy) { host.copyToClipboard(block.text) }
                CodeAction(MarkdownStrings.detachCode(block.language), MacIcon.fileRegular) { host.openInOS(block.text, block.language) }
            }
        }
        // Long lines scroll sideways instead of wrapping; the end padding sits inside the scroll,
        // leaving a gap after the widest line.
        Box(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(end = 6.dp)) {
            host.Menu {
                SelectionContainer {
                    Text(
                        text = highlighted,
                        color = c.graphitePrimary,
                        style = Mac.type.code,
                    )
                }
            }
        }
    }
}
