package com.dralevo.aparte.app.desktop.fake

/** One meeting in the fake dataset, with its text in both languages. */
data class FakeMeeting(
    val title: Bi,
    val startedAt: FakeTime,
    val durationMinutes: Int,
    val category: String? = null,
    val projectGroup: String? = null,
    val displayedSummary: Bi? = null,
    val attendees: List<Bi> = emptyList(),
    val transcript: List<FakeLine> = emptyList(),
    val displayedNotes: List<FakeNote> = emptyList(),
    val summary: Bi? = null,
    val steps: FakeSteps? = null,
    val answers: List<FakeQuestion> = emptyList(),
    val isUpcoming: Boolean = false,
    val prep: Bi? = null,
    val prepTurns: List<FakePrepTurn> = emptyList(),
    val insights: List<FakeInsight> = emptyList(),
    val hidden: Boolean = false,
    /** The user's own lines carry a speaker label too. */
    val labeledUserLines: Boolean = false,
)
