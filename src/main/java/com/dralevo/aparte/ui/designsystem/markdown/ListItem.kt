package com.dralevo.aparte.ui.designsystem.markdown

/**
 * One list item. A non-null `task` turns the bullet into a checkbox, ticked when `true`.
 */
data class ListItem(val task: Boolean?, val blocks: List<Block>)
