package com.dralevo.aparte.core.storage.db

// Relación padre-hijo de un grupo; parent_id es nulo si no tiene padre.
data class GroupParents(
    val id: Long,
    val parent_id: Long?
)
