package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId

/** Opens one meeting's transcript. */
internal fun transcriptOpener(windows: AppWindows): (MeetingId) -> Unit = windows::openTranscript
