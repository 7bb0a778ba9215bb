package com.dralevo.aparte.ai.skills

/** The model's split of the general memory: what it keeps, the lines it moved by folder path, and the change in one sentence. */
data class SplitAnswer(
    val memory: String,
    val moved: Map<String, List<String>>,
    val change: String?,
)
