package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingSession
import org.koin.core.Koin
import kotlin.system.exitProcess

/**
 * Stop the active recording and then exit the app; a failed stop doesn't prevent the exit.
 */
internal class StopRecordingAndExit(private val koin: Koin) {
    suspend fun stopAndExit() {
        // Any failure from the lookup or from stop is discarded, so the exit still runs.
        runCatching { koin.get<RecordingSession>().stop() }
        // Status 0 even when stop failed.
        exitProcess(0)
    }
}
