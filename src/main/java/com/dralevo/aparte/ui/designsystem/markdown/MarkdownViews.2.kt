package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
private fun HeadingView(block: Block.Heading, host: MarkdownHost) {
    // One node — the cap only differentiates two cases (section title vs minor head).
    val section = block.level <= 2
    // Levels 1 and 2 pass section = true; level 3 and deeper pass false.
    host.Menu { headingMenuContent(section, block, host) }
}

// Paragraph lines stack in a tight column (2dp).
@Composable
private fun ParagraphView(block: Block.Paragraph, host: MarkdownHost) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Each line is wrapped in its own host.Menu, so the menu attaches to a single line, not
        // the whole paragraph.
        for (line in block.lines) host.Menu { paragraphLineContent(line, host) }
    }
}
