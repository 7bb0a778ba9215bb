package com.dralevo.aparte.ai.skills

/** Two diverged versions of MEMORY.md: the [newer] and the [older] content. */
data class MemoryConflict(val newer: String, val older: String)
