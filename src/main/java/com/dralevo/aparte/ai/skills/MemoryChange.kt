package com.dralevo.aparte.ai.skills

/** A change to one memory. */
data class MemoryChange(val memory: String, val change: String)
