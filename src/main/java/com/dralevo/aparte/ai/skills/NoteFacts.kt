/*
 * Immutable value type for one note's facts; only folder and folderMemory may be null, and
 * folderMemory defaults to null.
 */
package com.dralevo.aparte.ai.skills

data class NoteFacts(
    val title: String,
    val folder: String?,
    val added: String,
    val text: String,
    val folderMemory: String? = null,
)
