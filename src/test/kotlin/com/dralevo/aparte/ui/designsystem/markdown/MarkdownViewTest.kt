/*
 * Renders a sample document with PlainMarkdownView and checks the tagged node that each block kind
 * produces. Link clicks and the code block's copy button are routed to the test's lambdas rather
 * than to a browser or the clipboard. A second test parses a table whose last row is still being
 * streamed.
 */
package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class MarkdownViewTest {
    /**
     * Holds one of each block: a heading, a two-item list with a checked task, a table with a
     * right-aligned column, a fenced code block and a link.
     */
    private val text = """
        # Plan

        - first
        - [x] second

        | Item | Cost |
        |------|-----:|
        | Room | 10 |

        ```kotlin
        val total = 10
        ```

        [the site](https://example.com/plan)
    """.trimIndent()

    @Test
    fun markdownDrawsItsBlocksAndOpensLinksThroughTheHandler() = runComposeUiTest {
        val opened = mutableListOf<String>()
        val copied = mutableListOf<String>()
        setContent {
            ProvideMacTheme(MacTheme.of(dark = false, family = FontFamily.Default)) {
                PlainMarkdownView(text, onLink = { opened += it }, onCopy = { copied += it })
            }
        }
        onNodeWithTag(MarkdownTags.HEADING).assertExists()
        // Two items: the plain one and the checked task.
        onAllNodesWithTag(MarkdownTags.ITEM).assertCountEquals(2)
        onNodeWithTag(MarkdownTags.TABLE).assertExists()
        // Four cells: the two header cells and the two cells of the single body row.
        onAllNodesWithTag(MarkdownTags.CELL).assertCountEquals(4)
        onNodeWithTag(MarkdownTags.CODE).assertExists()
        onNodeWithText("val total = 10").assertExists()

        onNodeWithText("the site").performClick()
        onNodeWithTag(MarkdownTags.CODE_COPY).performClick()
        assertEquals(listOf("https://example.com/plan"), opened)
        // The copied text is the code alone, without the fence or the language name.
        assertEquals(listOf("val total = 10"), copied)
    }

    @Test
    fun aRowStillStreamingStaysInItsTable() {
        // The last row has no closing pipe, as while a reply is still arriving; with streaming on
        // it still counts as a table row.
        val blocks = Markdown.parse("| Item | Cost |\n|------|-----:|\n| Room | 10 |\n| Hall | 2", streaming = true)
        val table = blocks.single() as Block.Table
        // Only the body rows are expected in `rows`; the header row is not among them.
        assertEquals(listOf(listOf("Room", "10"), listOf("Hall", "2")), table.rows.map { row -> row.map { it.text } })
    }
}
