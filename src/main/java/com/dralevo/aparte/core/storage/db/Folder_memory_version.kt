package com.dralevo.aparte.core.storage.db

/**
 * Un versionado del resumen vivo de un grupo: guarda el texto y el resumen
 * ANTERIORES. [group_id] es el id numérico del grupo; [change_text] es el delta
 * aplicado.
 */
data class Folder_memory_version(
    val id: Long,
    val group_id: Long,
    val change_text: String,
    val before_text: String,
    val before_summary: String,
    val created_at: Long
)
