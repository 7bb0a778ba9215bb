package com.dralevo.aparte.ai.llm

/** What one poll of a stream found. */
data class OnDevicePoll(
    val text: String = "",
    val done: Boolean = false,
    /** Error code, or 0 for none. */
    val error: Int = 0,
    val message: String = "",
)
