package com.dralevo.aparte.core.storage

/**
 * A note's identity and structure, everything but its text. `uid` names its file on
 * disk; the text lives in that file, read through [PageRepository.text].
 */
data class Page(
    val id: Long,
    val uid: String,
    val title: String,
    val kind: PageKind,
    /** The folder it sits in, null for unfiled. */
    val groupId: Long?,
    val createdAt: Long,
    val updatedAt: Long,
    /** App-locked: its file is ciphered at rest. */
    val locked: Boolean = false,
)
