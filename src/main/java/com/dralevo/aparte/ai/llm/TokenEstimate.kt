package com.dralevo.aparte.ai.llm

/** A cheap token estimate for text: ~1 token per [CHARS_PER_TOKEN] chars, rounded up. */
object TokenEstimate {
    const val CHARS_PER_TOKEN = 2

    /**
     * Rounds up: 5 chars gives (5 + 1) / 2 = 3 tokens, and 0 chars gives 0.
     */
    fun tokens(chars: Int): Int = (chars + CHARS_PER_TOKEN - 1) / CHARS_PER_TOKEN
}
