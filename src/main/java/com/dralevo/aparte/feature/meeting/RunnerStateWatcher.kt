package com.dralevo.aparte.feature.meeting

class RunnerStateWatcher(
    private val runner: InsightRunner,
    private val presenter: AssistantPresenter,
) {
    /**
     * Suspends until the caller's coroutine is cancelled or the state flow completes.
     */
    suspend fun run() {
        runner.state.collect(RunnerStateCollector(presenter))
    }
}
