package com.dralevo.aparte.core.storage

// Which conversation a chat file belongs to.
object ChatFileChats {
    /**
     * Plain string values, matching the String chat parameter of ChatFileRepository.
     */
    const val MEETING = "meeting"
    const val EVERYTHING = "everything"
}
