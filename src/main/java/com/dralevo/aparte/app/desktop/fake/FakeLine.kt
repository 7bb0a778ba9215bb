package com.dralevo.aparte.app.desktop.fake

/** A line of the transcript with speaker and text already resolved. */
data class FakeLine(
    val speaker: Int,
    val text: Bi,
) {
    companion object {
        /**
         * Speaker value that marks a line as yours.
         */
        const val YOU = 0
    }
}
