package com.dralevo.aparte.core.common

/**
 * Chooses between the pt-BR and the en form of a user-facing string, based on [current].
 */
object Language {
    /** The active language; pt-BR by default. */
    @Volatile
    var current: AppLanguage = AppLanguage.PT_BR

    /** The en value when [current] is EN; the pt-BR value for every other language. */
    inline fun <T> pick(pt: T, en: T): T = if (current == AppLanguage.EN) en else pt

    /**
     * Runs [block] with [language] as [current], restoring the previous value afterwards.
     */
    inline fun <T> using(language: AppLanguage, block: () -> T): T {
        // The previous value is captured first so nested calls unwind in order.
        val previous = current
        current = language
        return try {
            block()
        } finally {
            // Restored in finally, so an exception from block still resets the language.
            current = previous
        }
    }
}
