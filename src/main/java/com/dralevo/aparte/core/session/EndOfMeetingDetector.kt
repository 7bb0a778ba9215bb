package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioApp
import com.dralevo.aparte.core.model.EndReason

/**
 * The end-of-meeting signals of auto-stop. Pure logic; two local signals decide when a
 * meeting is over:
 *
 *  - [EndReason.SILENCE]: after speech has been heard, no speech for `silenceMs`.
 *  - [EndReason.APP_RELEASED]: once an app of the watched call-app set has held the
 *    microphone, it fires as soon as no engaged app of that set still holds the
 *    microphone or plays back for `releaseMs`. With a concrete chosen app, only that
 *    app counts.
 *
 * The class never notifies anyone: it returns an [EndSignal] and leaves the reaction to
 * the caller. Nothing is signaled before speech has been heard once.
 */
class EndOfMeetingDetector(
    private val config: AutoStopConfig,
    private val chosenApp: String?,
) {
    private var heard = false
    private var lastSpeechMs = 0L
    private var silenceSpent = false

    /** Bundle-id prefixes that have held the microphone since the last release —
     *  persists across samples so the release clock can run out between two reads. */
    private val engaged = mutableSetOf<String>()
    private var releasedSinceMs: Long? = null

    /** Tracking continues: both signals start measuring fresh from this moment. */
    fun restart(nowMs: Long) {
        lastSpeechMs = nowMs
        // heard, engaged and silenceSpent are kept, so speech is not needed again, and a spent
        // silence stays spent until new speech.
        releasedSinceMs = null
    }

    /**
     * One evaluation. [speech] = speech was detected within the last sample. [apps] =
     * null when the apps using audio are unknown; then only silence is evaluated.
     */
    fun update(nowMs: Long, speech: Boolean, apps: List<AudioApp>?): EndSignal? {
        if (speech) {
            heard = true
            lastSpeechMs = nowMs
            silenceSpent = false
        }
        // Nothing fires before the first speech, not even an app release.
        if (!heard) return null
        // Release wins when both signals are due on the same read.
        return released(nowMs, apps)
            ?: if (!silenceSpent && nowMs - lastSpeechMs >= config.silenceMs) {
                // Spent once per speaking phase: it fires again only after new speech
                // and the next silence stretch, never in a loop.
                silenceSpent = true
                // atMs is the last speech, not now. With silenceMs 60000 and speech at 10000, the
                // first read at 70000 or later returns atMs 10000.
                EndSignal(EndReason.SILENCE, atMs = lastSpeechMs)
            } else null
    }

    private fun released(nowMs: Long, apps: List<AudioApp>?): EndSignal? {
        if (apps == null) return null
        val watched = apps.mapNotNull { app -> prefixOf(app.bundleId)?.let { it to app } }
        // Only microphone input engages an app; playback alone never does.
        watched.filter { it.second.usingInput }.forEach { engaged += it.first }
        if (engaged.isEmpty()) return null // no watched app has held the microphone yet
        val busy = watched.any { (prefix, app) ->
            prefix in engaged && (app.usingInput || app.playing)
        }
        if (busy) {
            // An engaged app holding the microphone or playing back resets the release clock.
            releasedSinceMs = null
            return null
        }
        // The clock starts at the first idle read. With releaseMs 5000 and idle from 1000, a read
        // at 6000 or later fires with atMs 1000.
        val since = releasedSinceMs ?: nowMs.also { releasedSinceMs = it }
        if (nowMs - since < config.releaseMs) return null
        // A further release needs a fresh microphone hold.
        engaged.clear()
        releasedSinceMs = null
        return EndSignal(EndReason.APP_RELEASED, atMs = since)
    }

    /** Whether [bundleId] belongs to the watched call-app set (one candidate id or one
     *  configured prefix). Aparte never counts; without a chosen app every configured
     *  prefix does. */
    private fun prefixOf(bundleId: String): String? = when {
        // Checked first, so a chosenApp under this prefix is still ignored.
        bundleId.startsWith(SELF) -> null
        // The first matching prefix in config order is the key, so ids sharing it count as one
        // app.
        chosenApp == null -> config.apps.firstOrNull { bundleId.startsWith(it) }
        bundleId.startsWith(chosenApp) -> chosenApp
        else -> null
    }

    private companion object {
        const val SELF = "com.dralevo"
    }
}
