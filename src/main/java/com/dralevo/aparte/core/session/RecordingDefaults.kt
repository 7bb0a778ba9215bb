/*
 * Turns string values in a SettingsStore into typed recording preferences and writes them back as
 * strings. Base preferences come from five keys that preferences() reads by position in KEYS
 * order. Auto-stop values come from three other keys and are merged in with copy(). The captions
 * bar layout is observed on its own. Parsing falls back to defaults for missing or out-of-range
 * values, and some setters drop or clamp invalid input before writing.
 */
package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.InputDevice
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The preferences a new recording starts from, persisted in [SettingsStore].
 *
 * The auto-stop settings are stored under their own keys ([observeAutoStop])
 * and merged into [RecordingPreferences.autoStop].
 */
class RecordingDefaults(private val settings: SettingsStore) {

    fun observe(): Flow<RecordingPreferences> {
        // The array-based combine emits the values in KEYS order, and preferences() reads them by
        // index, so KEYS and those indices must stay in step.
        val base = combine(KEYS.map { settings.observe(it) }) { values ->
            preferences(values.toList())
        }
        val autoStop = observeAutoStop()
        // Emits again when any of the eight keys changes, and replaces whatever autoStop the base
        // value carried.
        return combine(base, autoStop) { prefs, stop -> prefs.copy(autoStop = stop) }
    }

    /** One-shot read of the stored preferences. */
    suspend fun current(): RecordingPreferences {
        // Reads the keys one after another in KEYS order, so this gives the same positional list
        // that observe() passes to preferences().
        val base = preferences(KEYS.map { settings.get(it) })
        val autoStop = autoStop(
            settings.get(AUTO_STOP),
            settings.get(AUTO_STOP_SILENCE),
            settings.get(AUTO_STOP_COUNTDOWN)
        )
        return base.copy(autoStop = autoStop)
    }

    fun observeAutoStop(): Flow<AutoStopPreferences> =
        combine(
            settings.observe(AUTO_STOP),
            settings.observe(AUTO_STOP_SILENCE),
            settings.observe(AUTO_STOP_COUNTDOWN)
        ) { a, b, c -> autoStop(a, b, c) }

    suspend fun setAutoStop(enabled: Boolean) {
        settings.set(AUTO_STOP, enabled.toString())
    }

    suspend fun setAutoStopSilence(minutes: Int) {
        // A value outside SILENCES is dropped without writing, so the stored value stays as it
        // was; the countdown and opacity setters behave the same way.
        if (minutes in AutoStopPreferences.SILENCES) {
            settings.set(AUTO_STOP_SILENCE, minutes.toString())
        }
    }

    suspend fun setAutoStopCountdown(seconds: Int) {
        if (seconds in AutoStopPreferences.COUNTDOWNS) {
            settings.set(AUTO_STOP_COUNTDOWN, seconds.toString())
        }
    }

    /** The captions bar's layout: whether it is shown, its line count and its opacity. */
    fun observeBar(): Flow<BarPreferences> =
        combine(
            settings.observe(BAR),
            settings.observe(BAR_LINES),
            settings.observe(BAR_OPACITY)
        ) { show, lines, opacity ->
            BarPreferences(
                // Shown unless explicitly turned off.
                show = show != "false",
                lines = lines?.toIntOrNull()?.takeIf { it in BarPreferences.LINES } ?: 4,
                opacity = opacity?.toIntOrNull()?.takeIf { it in BarPreferences.OPACITIES } ?: 85
            )
        }

    suspend fun setBarShown(show: Boolean) = settings.set(BAR, show.toString())

    /**
     * Unlike opacity, an out-of-range line count is not rejected but clamped, so a value above
     * LINES is stored as its upper end.
     */
    suspend fun setBarLines(lines: Int) =
        settings.set(BAR_LINES, lines.coerceIn(BarPreferences.LINES).toString())

    suspend fun setBarOpacity(opacity: Int) {
        if (opacity in BarPreferences.OPACITIES) {
            settings.set(BAR_OPACITY, opacity.toString())
        }
    }

    suspend fun setCaptions(enabled: Boolean) =
        settings.set(CAPTIONS, enabled.toString())

    suspend fun setLanguage(language: LanguageHint) =
        settings.set(LANGUAGE, language.code)

    suspend fun setType(typeId: String?) =
        settings.set(TYPE, typeId)

    suspend fun setMicrophone(device: InputDevice?) {
        // A null device passes null for both keys; preferences() gives no microphone whenever the
        // uid reads back as null.
        settings.set(MICROPHONE, device?.uid)
        settings.set(MICROPHONE_NAME, device?.name)
    }

    /**
     * Any value other than "false" enables auto-stop, including null. A silence of "abc", a number
     * outside SILENCES or null all fall back to 5 minutes, and a countdown falls back to 30
     * seconds the same way.
     */
    internal fun autoStop(enabled: String?, silence: String?, countdown: String?): AutoStopPreferences =
        AutoStopPreferences(
            // On unless explicitly turned off.
            enabled = enabled != "false",
            silenceMinutes = silence?.toIntOrNull()?.takeIf { it in AutoStopPreferences.SILENCES } ?: 5,
            countdownSeconds = countdown?.toIntOrNull()?.takeIf { it in AutoStopPreferences.COUNTDOWNS } ?: 30
        )

    /**
     * Expects exactly the five KEYS values in order; a saved microphone without a name uses its
     * uid as the name.
     */
    internal fun preferences(values: List<String?>): RecordingPreferences {
        val language = values[0]
        val uid = values[1]
        val name = values[2]
        val captions = values[3]
        val type = values[4]
        return RecordingPreferences(
            language = language?.let(LanguageHint::fromCode) ?: LanguageHint.AUTO,
            microphone = uid?.let { SavedMicrophone(uid = it, name = name ?: it) },
            // Live captions are on unless explicitly turned off.
            captions = captions != "false",
            typeId = type
        )
    }

    companion object {
        const val LANGUAGE = "recording.language"
        const val MICROPHONE = "recording.microphone"
        const val MICROPHONE_NAME = "recording.microphone.name"
        const val CAPTIONS = "recording.captions"
        const val BAR = "recording.bar"
        const val BAR_LINES = "recording.bar.lines"
        const val BAR_OPACITY = "recording.bar.opacity"
        const val TYPE = "recording.type"
        /**
         * Holds only the base keys, in the order preferences() indexes them; the bar and auto-stop
         * keys are read separately.
         */
        private val KEYS = listOf(
            LANGUAGE, MICROPHONE, MICROPHONE_NAME, CAPTIONS, TYPE
        )

        const val AUTO_STOP = "recording.autostop"
        const val AUTO_STOP_SILENCE = "recording.autostop.silence"
        const val AUTO_STOP_COUNTDOWN = "recording.autostop.countdown"
    }
}
