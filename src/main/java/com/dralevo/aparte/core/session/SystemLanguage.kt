package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.stt.SystemSpeechStatus

/** Recorder language row backed by the system speech recognizer. */
data class SystemLanguage(
    /** Locale tag of this language. */
    val locale: String,
    /** The recognizer's availability for this locale. */
    val status: SystemSpeechStatus,
    /** Preparation progress while a request is in flight. */
    val progress: Float? = null,
    /** Reason for the last failed preparation attempt. */
    val failure: String? = null,
) {
    /** Installed for recognition. */
    val ready: Boolean
        get() = status == SystemSpeechStatus.INSTALLED

    /** A preparation request is in flight. */
    val installing: Boolean
        get() = progress != null
}
