package com.dralevo.aparte.ai.privacy

/**
 * A private match spanning [start] to [end], of the given [kind].
 */
data class Finding(
    val start: Int,
    val end: Int,
    val kind: PrivateKind,
    /** The matched text. */
    val value: String,
    /** The span to replace; defaults to the match itself. */
    val replaceStart: Int = start,
    val replaceEnd: Int = end,
)
