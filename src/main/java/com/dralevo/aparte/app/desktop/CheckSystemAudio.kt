package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.SystemAudioCheck
import com.dralevo.aparte.core.session.SystemAudioProbe

/** The current system-audio check. */
internal suspend fun SystemAudioProbe.checkSystemAudio(): SystemAudioCheck = check()
