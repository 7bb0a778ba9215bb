package com.dralevo.aparte.feature.library

/** A group's rollup for the board: its meeting count and the type set across its
 *  files. [privateNumbers] is the group's own flag and [inheritedPrivateNumbers]
 *  the one inherited from an ancestor. */
data class GroupHeader(
    val id: Long,
    val name: String,
    val colorIndex: Int? = null,
    val collapsed: Boolean = false,
    val count: Int = 0,
    val types: List<String> = emptyList(),
    val parentId: Long? = null,
    val depth: Int = 0,
    /** Rollup total: this group plus everything nested under it. */
    val total: Int = 0,
    /** Position among the groups sharing this parent. */
    val index: Int = 0,
    /** How many groups share this parent (this included). */
    val siblings: Int = 1,
    /** How many folders belong to this group. */
    val folders: Int = 0,
    val privateNumbers: Boolean = false,
    val inheritedPrivateNumbers: Boolean = false,
)
