package com.dralevo.aparte.licensing

/**
 * Prompt-eligible moments, each with the key of its stored counter.
 */
enum class ReviewMoment(val key: String) {
    /**
     * Changing a key string leaves counts stored under the old key unread.
     */
    OPEN("review.count.opens"),

    NOTE("review.count.notes"),

    TRANSCRIPT("review.count.transcripts"),
}
