package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.MemoryState

/** Everything the register renders, in one value. */
data class MemoryUiState(
    val memory: MemoryState = MemoryState(),
    val provider: Boolean = false,
    val clearing: Boolean = false,
    val editing: MemoryEditing? = null,
    val discarding: Boolean = false,
    val focus: Int = 0,
    val privateData: String? = null,
)
