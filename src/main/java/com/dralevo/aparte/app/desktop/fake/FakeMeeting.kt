package com.dralevo.aparte.app.desktop.fake

/** One meeting in the fake dataset, with its text in both languages. */
data class FakeMeeting(
    val title: Bi,
    val start: FakeTime,
    val minutes: Int,
    val type: String? = null,
    val folder: String? = null,
    val context: Bi? = null,
    val people: List<Bi> = emptyList(),
    val lines: List<FakeLine> = emptyList(),
    val notes: List<FakeNote> = emptyList(),
    val summary: Bi? = null,
    val steps: FakeSteps? = null,
    val questions: List<FakeQuestion> = emptyList(),
    val planned: Boolean = false,
    val prep: Bi? = null,
    val prepChat: List<FakePrepTurn> = emptyList(),
    val insights: List<FakeInsight> = emptyList(),
    val hidden: Boolean = false,
)
