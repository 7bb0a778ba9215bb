package com.dralevo.aparte.app.desktop.prototype

/** One memory update (desktop): when, from which source, what changed, and the affected line. */
internal data class MemoryUpdate(val id: Long, val time: String, val source: String, val change: String, val line: String)
