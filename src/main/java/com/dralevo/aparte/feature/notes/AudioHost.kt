package com.dralevo.aparte.feature.notes

/** O player de áudio e a página a que ele pertence. */
private class AudioHost(
    val player: NoteAudioPlayer,
    val pageId: Long,
)
