package com.dralevo.aparte.core.session

/** Microphone capture authorization. */
interface CapturePermissions {
    /**
     * Suspends until an outcome is known. microphoneStatus reports the state as it stands.
     */
    suspend fun microphone(): PermissionStatus

    /** The microphone's current permission state. */
    suspend fun microphoneStatus(): PermissionStatus
}
