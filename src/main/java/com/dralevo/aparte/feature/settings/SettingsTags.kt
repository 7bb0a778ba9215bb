/*
 * Holds the test-tag strings for the Settings screen: fixed constants for single elements, and two
 * functions that build one tag per locale or per transcription engine by appending a value to a
 * shared prefix. Each tag must stay unique, so a test that finds a node by tag finds only the
 * intended one.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.model.TranscriptionEngineKind

/** Test tags for the Settings screen elements. */
object SettingsTags {
    const val RECORDING = "settings-recording"
    const val PERMISSIONS = "settings-permissions"
    const val SPEECH_MODELS = "settings-speech-models"
    /**
     * This string is also the prefix of every tag built by engine(), so only an exact match on the
     * tag tells this element apart from a per-engine one.
     */
    const val ENGINE = "settings-engine"
    const val AI = "settings-ai"
    const val BACK = "settings-back"
    const val SKILLS = "settings-skills"
    const val PRIVACY = "settings-privacy"
    const val ERASE = "settings-erase"
    const val USAGE = "settings-usage"
    const val USAGE_LOCKED = "settings-usage-locked"
    const val RETENTION = "settings-retention"
    const val RETENTION_PERIOD = "settings-retention-period"
    const val RETENTION_CONFIRM = "settings-retention-confirm"
    const val SYNC = "settings-sync"
    const val SYNC_PASSPHRASE = "settings-sync-passphrase"
    const val SYNC_CONSENT = "settings-sync-consent"
    const val VOICES = "settings-voices"
    const val VOICE_RENAME = "settings-voice-rename"
    const val VOICE_DELETE = "settings-voice-delete"
    /**
     * Differs from VOICE_DELETE only by the "s", which keeps the two tags distinct.
     */
    const val VOICES_DELETE = "settings-voices-delete"
    const val DELETE_CLOUD = "settings-delete-cloud"
    const val ERASE_CLOUD = "settings-erase-cloud"
    const val REMOVE_MODELS = "settings-remove-models"
    const val PROVIDERS = "settings-providers"
    const val EGRESS = "settings-egress"
    const val EGRESS_FILTER = "settings-egress-filter"
    const val CONNECT = "settings-connect"
    const val REMOVE = "settings-remove"
    const val CONNECTION = "settings-connection"
    const val PROVIDER = "settings-provider"
    const val KEYS_LINK = "settings-keys-link"
    const val LEARN_MORE = "settings-learn-more"
    const val PROVIDER_PICKER = "settings-provider-picker"
    const val SCROLL = "settings-scroll"
    const val MODELS = "settings-models"
    const val WRAP_UP = "settings-wrap-up"
    const val NAMES = "settings-names"
    const val NAMES_MODEL = "settings-names-model"
    const val FIX_MODEL = "settings-fix-model"
    const val ESTIMATE = "settings-estimate"
    const val ABOUT = "settings-about"
    const val ABOUT_PRIVACY_POLICY = "settings-about-privacy-policy"
    const val ABOUT_SUPPORT = "settings-about-support"
    const val ABOUT_CREDITS = "settings-about-credits"
    const val CREDITS = "settings-credits"
    const val CAPTIONS = "settings-captions"
    const val BAR = "settings-bar"
    const val AUTO_STOP = "settings-auto-stop"
    const val AUTO_STOP_SILENCE = "settings-auto-stop-silence"
    const val AUTO_STOP_COUNTDOWN = "settings-auto-stop-countdown"
    const val TITLE = "settings-title"
    /**
     * Appends the locale as given, so "fr" yields "settings-language-fr", and an empty string
     * yields the bare prefix ending in a hyphen.
     */
    fun language(locale: String) = "settings-language-$locale"
    /**
     * Uses the kind's code as the suffix, so two kinds get distinct tags only if their codes
     * differ.
     */
    fun engine(kind: TranscriptionEngineKind) = "settings-engine-${kind.code}"
}
