package com.dralevo.aparte.ui.designsystem.markdown

// === lists ================================================================================
// Task items get a checkbox, ordered lists a number, and everything else a bullet.
internal object ListMarkers {

    private val BULLETS = listOf("•", "◦", "▪")

    fun marker(block: Block.Bullets, index: Int, task: Boolean?, depth: Int): String = when {
        // Task state is checked before ordering, so a task item in a numbered list shows a box.
        task == true -> "☑"
        task == false -> "☐"
        // With start 3, index 0 reads "3." and index 2 reads "5.".
        block.ordered -> "${block.start + index}."
        // A glyph per depth keeps a nested list visibly nested.
        else -> BULLETS[depth % BULLETS.size]
    }
}
