package com.dralevo.aparte.core.session.mac

import com.dralevo.aparte.core.audio.mac.MacAudioNative
import com.dralevo.aparte.core.session.SettingsPane
import com.dralevo.aparte.core.session.SystemSettingsLauncher

/** Opens the Privacy pane for one permission via a `x-apple.systempreferences:` deep link, handed
 ** to the native helper.
 **/
class MacSystemSettings : SystemSettingsLauncher {
    /**  Open the pane that governs [pane].  `false`: the native library couldn't be loaded,
     ** or opening the deep link returned a non-zero status.
     **/
    override fun open(pane: SettingsPane): Boolean =
        runCatching { MacAudioNative.load() }.isSuccess && MacAudioNative.openUrl(url(pane)) == 0

    /**
     * Kept in the companion so the link can be built without an instance and without loading the
     * native library.
     */
    companion object {
        /** The Privacy pane deep link for [pane]. **/
        fun url(pane: SettingsPane): String =
            when (pane) {
                // This `when` has no else branch, so any new SettingsPane value fails compilation
                // until it gets a link here.
                SettingsPane.MICROPHONE ->
                    "x-apple.systempreferences:com.apple.preference.security?Privacy_Microphone"
                SettingsPane.AUDIO_CAPTURE ->
                    "x-apple.systempreferences:com.apple.preference.security?Privacy_AudioCapture"
            }
    }
}
