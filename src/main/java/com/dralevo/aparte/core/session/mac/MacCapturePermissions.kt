/*
 * Maps the native microphone permission code to PermissionStatus on the IO dispatcher after
 * loading MacAudioNative. microphone prompts when the choice is still open, while microphoneStatus
 * only reports it.
 */
package com.dralevo.aparte.core.session.mac

import com.dralevo.aparte.core.audio.mac.MacAudioNative
import com.dralevo.aparte.core.session.CapturePermissions
import com.dralevo.aparte.core.session.PermissionStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The microphone permission asks, on a Mac.
 */
class MacCapturePermissions : CapturePermissions {

    override suspend fun microphone(): PermissionStatus = withContext(Dispatchers.IO) {
        MacAudioNative.load()
        when (MacAudioNative.micPermission()) {
            AUTHORIZED -> PermissionStatus.GRANTED
            // Only this path asks the user; a reply of 1 from micRequest means granted, and
            // anything else means denied.
            NOT_DETERMINED -> if (MacAudioNative.micRequest() == 1) {
                PermissionStatus.GRANTED
            } else {
                PermissionStatus.DENIED
            }
            else -> PermissionStatus.DENIED
        }
    }

    override suspend fun microphoneStatus(): PermissionStatus = withContext(Dispatchers.IO) {
        MacAudioNative.load()
        when (MacAudioNative.micPermission()) {
            AUTHORIZED -> PermissionStatus.GRANTED
            NOT_DETERMINED -> PermissionStatus.NOT_DETERMINED
            else -> PermissionStatus.DENIED
        }
    }

    /**
     * In either method, any code other than these two is treated as DENIED.
     */
    private companion object {
        const val NOT_DETERMINED = 0
        const val AUTHORIZED = 1
    }
}
