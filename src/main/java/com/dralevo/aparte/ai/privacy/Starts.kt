package com.dralevo.aparte.ai.privacy

/** Where a pattern's match may start. */
sealed interface Starts {
    /**
     * No restriction: a match may begin at any position in the text.
     */
    data object Anywhere : Starts

    /** Starts after one of [words], with [back] giving how many words back it may be. */
    class Words(val words: List<String>, val back: IntRange = 0..0) : Starts

    /** Starts at a digit accepted by [first]; [also] lists further characters allowed with the digits. */
    class Digits(val first: (Char) -> Boolean = { true }, val also: String = "") : Starts

    /** Starts at one of the marks in [chars]. */
    class Marks(val chars: String) : Starts

    /** Starts at a run of characters accepted by [inside], at least [min] long. */
    class Runs(val inside: (Char) -> Boolean, val min: Int) : Starts

    /** Starts where [test] accepts the text and position. */
    class At(val test: (String, Int) -> Boolean) : Starts

    /** Starts before [anchor]. */
    class Before(val anchor: String) : Starts
}
