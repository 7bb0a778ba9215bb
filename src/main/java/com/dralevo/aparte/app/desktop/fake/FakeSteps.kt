package com.dralevo.aparte.app.desktop.fake

// what a fake steps panel shows: the decisions the meeting reached, and the tasks
// that follow from them.
data class FakeSteps(
    val decisions: List<FakeDecision>,
    val tasks: List<FakeTask>,
)
