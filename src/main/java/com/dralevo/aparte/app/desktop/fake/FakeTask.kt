package com.dralevo.aparte.app.desktop.fake

// one task with the bis that name its owner and due date, and the indices of the
// evidence it rests on.
data class FakeTask(
    val task: Bi,
    val owner: Bi?,
    val due: Bi?,
    val evidence: List<Int>,
)
