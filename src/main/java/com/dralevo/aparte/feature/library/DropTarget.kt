package com.dralevo.aparte.feature.library

/** A resolved drop destination. */
sealed interface DropTarget {
    /** A group, identified by its id. */
    data class Group(val id: Long) : DropTarget

    /** A position directly before or after the item with the given id. */
    data class Before(val id: Long) : DropTarget
    /**
     * Same id meaning as Before; only the side of that item differs.
     */
    data class After(val id: Long) : DropTarget

    /** A drop outside of any group. */
    data object Ungrouped : DropTarget
}
