package com.dralevo.aparte.feature.recorder

/** Test tags for the recorder. */
internal object RecorderTags {

    /**
     * Tests find nodes by these exact strings, so changing a value breaks them. Each value must
     * differ from the rest, and the shared recorder- prefix keeps them apart from other tags.
     */
    const val CONTROLS = "recorder-controls"
    const val STATUS = "recorder-status"
    const val SETUP = "recorder-setup"

    /** The before-recording question. */
    const val ASK = "recorder-ask"

    /** The button that opens this recording's preparation. */
    const val PREPARE = "recorder-prepare"

    /** The button that skips straight to recording. */
    const val RECORD_NOW = "recorder-record-now"
    const val PROBLEM = "recorder-problem"

    /** The "another meeting is already being transcribed" note. */
    const val BUSY = "recorder-busy"

    /** The button on the busy note that brings up the meeting already being transcribed. */
    const val GO_TO_TRANSCRIPT = "recorder-go-to-transcript"

    const val NAME = "recorder-name"
    const val CONTEXT = "recorder-context"

    /** The note shown under the context field while no AI provider is connected. */
    const val CONTEXT_NOTE = "recorder-context-note"
    const val TYPE = "recorder-type"
    const val GROUP = "recorder-group"
    const val INTERVIEW_HINT = "recorder-interview-hint"
    const val AUTO_STOP = "recorder-auto-stop"
}
