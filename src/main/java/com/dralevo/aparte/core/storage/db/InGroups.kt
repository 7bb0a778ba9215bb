package com.dralevo.aparte.core.storage.db

/**
 * El id numérico del grupo y su uid string interno.
 */
data class InGroups(
    val id: Long,
    val uid: String
)
