package com.dralevo.aparte.feature.notes

/** Identifica um áudio pela página e pelo nome do arquivo. */
data class AudioKey(val pageId: Long, val name: String)
