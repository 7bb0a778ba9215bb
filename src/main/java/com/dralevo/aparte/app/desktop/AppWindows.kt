/*
 * Keeps the app's window state in state flows for the UI to observe. Each change goes through
 * update with the visibility types' transition methods, so each change replaces the value
 * atomically. Methods such as recording and toggleMain touch several flows or branch on the
 * current main state.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// Holds each app window's current visibility and focus state.
internal class AppWindows {
    val settings = MutableStateFlow(false)
    /**
     * Opening bumps this counter. A state flow drops equal values, so setting settings to true
     * again would not emit, and the new count is what signals a refocus.
     */
    val settingsFocus = MutableStateFlow(0)

    val measurements = MutableStateFlow(false)

    val audit = MutableStateFlow(false)
    val auditFocus = MutableStateFlow(0)
    val bar = MutableStateFlow(BarVisibility())

    val barTyping = MutableStateFlow(false)
    val mainFocus = MutableStateFlow(0)
    val main = MutableStateFlow(MainVisibility())
    val transcript = MutableStateFlow(TranscriptVisibility())

    fun openTranscript(meetingId: MeetingId?) = transcript.update { it.opened(meetingId) }
    fun closeTranscript() = transcript.update { it.closed() }
    fun followTranscript(active: MeetingId?) = transcript.update { it.following(active) }

    fun openSettings() {
        settings.value = true
        settingsFocus.update { it + 1 }
    }

    fun openAudit() {
        audit.value = true
        auditFocus.update { it + 1 }
    }

    /**
     * Bar and main are updated one after the other, not as one step, so an observer can briefly
     * see only the bar changed.
     */
    fun recording(live: Boolean, showBar: Boolean) {
        bar.update { it.recording(live, showBar) }
        main.update { it.recording(live) }
    }

    /**
     * quitsOnClose is read before closed() runs, so the result reflects the state at the moment of
     * the close.
     */
    fun closeMain(): Boolean {
        val quits = main.value.quitsOnClose
        main.update { it.closed() }
        return quits
    }

    fun toggleBar() = bar.update { it.toggled() }
    fun hideBar() = bar.update { it.hidden() }
    fun alertBar(showBar: Boolean) = bar.update { it.alerted(showBar) }

    /** The tray's click: hides the main window during a meeting, else brings it forward. */
    fun toggleMain() = if (main.value.visible && main.value.live) main.update { it.closed() } else focusMain()

    fun focusMain() {
        main.update { it.shown() }
        mainFocus.update { it + 1 }
    }

    fun toggleTranscript() = bar.update { it.transcriptToggled() }
}
