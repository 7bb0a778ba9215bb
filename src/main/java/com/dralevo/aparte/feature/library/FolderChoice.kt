package com.dralevo.aparte.feature.library

/** A selectable destination folder, with its nesting depth and optional parent. */
data class FolderChoice(val id: Long, val name: String, val depth: Int, val parentId: Long?)
