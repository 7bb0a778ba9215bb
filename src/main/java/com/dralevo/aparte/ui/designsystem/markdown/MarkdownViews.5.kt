package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.accessibilityGroup

@Composable
private fun TableView(block: Block.Table, host: MarkdownHost) {
    val colors = Mac.colors
    val line = Mac.contrast.border(colors.separator)
    val header = Mac.code.background
    // Geometry is computed in the measure policy and read by drawBehind, which runs
    // after measurement.
    val geometry = remember { mutableStateOf(TableGeometry()) }
    // The header is row 0, so body rows start at r = 1 in cell semantics and menus.
    val rows = listOf(block.header) + block.rows
    val columns = block.header.size
    val scroll = rememberScrollState()
    val tableModifier = Modifier
      .fillMaxWidth()
      .testTag("markdown-table")
      .accessibilityGroup(MarkdownStrings.TABLE)
      .horizontalScroll(scroll)
    // horizontalScroll lets the table grow wider than the screen, since the measure policy sizes
    // it from cell content alone.
    Box(modifier = tableModifier, propagateMinConstraints = false) {
      val tableSemantics = remember(rows, columns) { { receiver: SemanticsPropertyReceiver -> applyTableSemantics(rows, columns, receiver) } }
      val gridLines = remember(header, line) { { scope: DrawScope -> drawTableLines(header, geometry, line, scope) } }
      // Each column is as wide as its widest cell and each row as tall as its tallest
      // cell; measurables are laid out row by row, `columns` cells per row.
      val measurePolicy = remember(columns, rows) {
        // Assumes every row holds exactly `columns` cells, so cell (r, col) is measurables[r *
        // columns + col]; the constraints argument is ignored.
        MeasurePolicy { measurables, _ ->
          val widths = IntArray(columns) { col ->
            rows.indices.maxOf { r -> measurables[r * columns + col].maxIntrinsicWidth(Int.MAX_VALUE) }
          }
          // Every cell is measured at its column's full width so its content alignment works
          // across the column: widths 40 and 90 in one column are both measured at 90.
          val placeables = measurables.mapIndexed { index, m ->
            m.measure(Constraints.fixedWidth(widths[index % columns]))
          }
          val heights = rows.indices.map { r ->
            (0 until columns).maxOf { placeables[r * columns + it].height }
          }
          val width = widths.sum()
          val height = heights.sum()
          // Written during measurement but read only while drawing, so a change triggers a redraw.
          geometry.value = TableGeometry(width, heights)
          layout(width, height) {
            var y = 0
            rows.indices.forEach { r ->
              var x = 0
              (0 until columns).forEach { col ->
                placeables[r * columns + col].placeRelative(x, y)
                x += widths[col]
              }
              // Heights 20 and 30 place rows at y = 0 and 20, for 50 in all.
              y += heights[r]
            }
          }
        }
      }
      Layout(
        content = {
          rows.forEachIndexed { r, cells ->
            cells.forEachIndexed { c, cell ->
            val cellSemantics = remember(r, c) {
              { receiver: SemanticsPropertyReceiver -> applyCellSemantics(r, c, receiver) }
            }
            // Needs one alignment entry per header column.
            val alignment = when (block.aligns[c]) {
              CellAlign.START -> Alignment.TopStart
              CellAlign.CENTER -> Alignment.TopCenter
              CellAlign.END -> Alignment.TopEnd
            }
            Box(
              modifier = Modifier
                .testTag("markdown-cell")
                .semantics(properties = cellSemantics)
                .padding(horizontal = 8.dp, vertical = 4.dp),
              contentAlignment = alignment,
            ) {
              host.Menu { cellMenu(cell, host, r, block, c) }
            }
            }
          }
        },
        modifier = Modifier.semantics(properties = tableSemantics).drawBehind(gridLines),
        measurePolicy = measurePolicy,
      )
    }
}
