package com.dralevo.aparte.core.documents

/** Why a file produced no text. */
enum class FileProblem {
    /**
     * A Failed result carries exactly one of these reasons.
     */
    UNSUPPORTED,
    NOT_HERE,
    TOO_BIG,
    TOO_MANY,
    EMPTY,
    NO_TEXT,
    LOCKED,
    DAMAGED,
    UNREADABLE,
}
