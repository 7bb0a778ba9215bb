package com.dralevo.aparte.app.desktop.fake

/** The time of a fake meeting. */
sealed interface FakeTime {
    /** On `day` at the given wall-clock time. */
    data class At(val day: Int, val hour: Int, val minute: Int = 0) : FakeTime
    /** Ended `minutes` ago. */
    data class EndedAgo(val minutes: Int) : FakeTime
}
