package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import java.util.concurrent.CancellationException

/**
 * The one route for error reports, reached through the [shared] object rather than injection.
 *
 * Reports arriving before [attach] queue up and flush once it lands; [limit] keeps the queue from
 * growing without bound. A failure while tracking a report is swallowed, so the reporting path never
 * takes the app down with it.
 */
class ErrorReports(private val limit: Int = PENDING_LIMIT) {

    private val lock = Any()
    private var analytics: Analytics? = null
    private val pending = ArrayDeque<AnalyticsEvent.AppError>()

    /** Straight through once [analytics] is attached, queued until then; dropped outright past [limit]. */
    fun report(error: AnalyticsEvent.AppError) {
        // Only the lookup and queueing hold the lock; track runs outside it, so a slow tracker
        // never blocks other reporters.
        val target = synchronized(lock) {
            analytics ?: run {
                // Past [limit] the newest report is dropped, so the earliest ones are kept: with
                // the default 20, report 21 onward is lost.
                if (pending.size < limit) pending.addLast(error)
                null
            }
        }
        if (target != null) runCatching { target.track(error) }
    }

    /** Reports an error by area and kind alone, without an exception value. */
    fun report(area: ErrorArea, kind: ErrorKind) = report(AnalyticsEvent.AppError(area, kind))

    /* A cancelled job is a normal coroutines event, not a fault, so it is not reported as a crash. */
    fun crash(error: Throwable) {
        if (error is CancellationException) return
        report(AnalyticsEvent.AppError.crash(error))
    }

    /** The real [Analytics]: hands it the queue and sends from here on. */
    fun attach(analytics: Analytics) {
        // Attaching and draining in one locked step hands each queued report over exactly once; a
        // racing report may go out before them.
        val waiting = synchronized(lock) {
            this.analytics = analytics
            pending.toList().also { pending.clear() }
        }
        waiting.forEach { runCatching { analytics.track(it) } }
    }

    /** Installs [crash] as the JVM's uncaught-exception handler, chained ahead of the previous one. */
    fun catchUncaught() {
        // Each call wraps the current handler, so calling this twice reports every uncaught error
        // twice.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            crash(error)
            // A previous handler chains as usual; without one, the error goes to the app log.
            if (previous != null) previous.uncaughtException(thread, error) else AppScope.log(error)
        }
    }

    companion object {
        /** Cap on reports queued before [attach]. */
        const val PENDING_LIMIT = 20

        val shared = ErrorReports()
    }
}
