package com.dralevo.aparte.feature.recorder

/** Runs the meeting-creation step for the chosen group. */
internal class PrepareMeetingJob(private val create: suspend (Long?)->Unit, private val group: Long?) {
    suspend fun run() {
        // A null group is passed to the create step unchanged.
        create(group)
    }
}
