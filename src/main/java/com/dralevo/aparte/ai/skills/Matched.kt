package com.dralevo.aparte.ai.skills

/** The result of a match: one item, several, or none. */
sealed interface Matched<out T> {
    data class One<T>(val item: T) : Matched<T>
    data class Many<T>(val items: List<T>) : Matched<T>
    /**
     * Typed Nothing, so the one None fits a Matched of any type.
     */
    data object None : Matched<Nothing>
}
