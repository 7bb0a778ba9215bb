package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.session.CapturePermissions
import com.dralevo.aparte.core.session.PermissionStatus

/**
 * The capture consents the fake call holds by definition: it plays from
 * folder files, so there is nothing real to grant.
 */
class FakeCapturePermissions : CapturePermissions {
    /**
     * Always GRANTED without asking, so a fake session never stops at a consent prompt.
     */
    override suspend fun microphone() = PermissionStatus.GRANTED

    override suspend fun microphoneStatus() = PermissionStatus.GRANTED
}
