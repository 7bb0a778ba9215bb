package com.dralevo.aparte.core.audio

/** An app known to the audio system, by process id ([pid]) and [bundleId]. */
data class AudioApp(val bundleId: String, val pid: Int, val playing: Boolean, val usingInput: Boolean = false)
