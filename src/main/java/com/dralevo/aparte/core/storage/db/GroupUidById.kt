package com.dralevo.aparte.core.storage.db

/**
 * uid de un grupo dado su id.
 */
data class GroupUidById(
    val uid: String?
)
