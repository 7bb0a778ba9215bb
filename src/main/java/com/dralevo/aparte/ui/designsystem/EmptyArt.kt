package com.dralevo.aparte.ui.designsystem

/** Which art to draw with an empty state. */
enum class EmptyArt {
    RECORDINGS,

    SEARCH,

    CONVERSATION,

    NOTES,

    INFO,

    SOON,
}
