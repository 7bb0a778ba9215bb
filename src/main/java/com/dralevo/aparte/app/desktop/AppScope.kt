package com.dralevo.aparte.app.desktop

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineDispatcher

// Background and UI scopes share one exception handler, so errors from either
// go to the same report sink without cancelling sibling jobs.
internal class AppScope(
    report: (Throwable) -> Unit = ::reportAndLog,
    background: CoroutineDispatcher = Dispatchers.Default,
    main: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    /**
     * Only failures from launch-style children reach this handler. Errors from async stay in the
     * Deferred until it is awaited.
     */
    private val handler = CoroutineExceptionHandler { _, error -> report(error) }

    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + background + handler)

    /**
     * Main.immediate runs a launched block in place when already on the main thread, instead of
     * queuing it.
     */
    val ui: CoroutineScope = CoroutineScope(SupervisorJob() + main + handler)

    companion object {
        fun log(error: Throwable) {
            System.err.println("Aparte: ${error::class.simpleName}: ${error.message}")
            error.printStackTrace()
        }

        fun reportAndLog(error: Throwable) {
            ErrorReports.shared.crash(error)
            log(error)
        }
    }
}
