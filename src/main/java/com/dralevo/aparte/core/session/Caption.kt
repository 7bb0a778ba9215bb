package com.dralevo.aparte.core.session

/**
 * The caption text, split into a settled part and a part that may change.
 *
 * @property stable The settled part of the text.
 * @property tail The part that may still be rewritten.
 * @property newestEndMs End time of the newest line in milliseconds,
 * or null when there is none.
 */
data class Caption(
    val stable: String,
    val tail: String,
    val newestEndMs: Long?,
) {
    /** True when both parts are blank. */
    val isBlank: Boolean get() = stable.isBlank() && tail.isBlank()
}
