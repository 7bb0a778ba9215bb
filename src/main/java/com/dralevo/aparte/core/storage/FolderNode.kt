package com.dralevo.aparte.core.storage

/** A folder shaped as the tree needs it: nothing but identity and parent. */
data class FolderNode(val id: Long, val parentId: Long?)
