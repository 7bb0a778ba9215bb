package com.dralevo.aparte.feature.notes

/** Reconhece arquivos de áudio e formata seus tempos. */
object AudioFiles {
    /** Extensões de áudio aceitas. */
    private val extensions = setOf("m4a", "mp3", "wav", "aac", "aif", "aiff", "caf")

    /** Se o nome termina numa extensão de áudio aceita. */
    fun accepts(name: String) = name.substringAfterLast('.', "").lowercase() in extensions

    /** Tempo decorrido sobre a duração. */
    fun progress(track: AudioTrack): String = "${time(track.positionMs)} / ${time(track.durationMs)}"

    /**
     * Negative input counts as zero, and hours appear only from one hour up. For example, 3725000
     * ms gives "1:02:05" and 65000 gives "1:05".
     */
    fun time(ms: Long): String {
        val total = ms.coerceAtLeast(0) / 1000
        val hours = total / 3600
        val minutes = total % 3600 / 60
        val seconds = (total % 60).toString().padStart(2, '0')
        return if (hours > 0) "$hours:${minutes.toString().padStart(2, '0')}:$seconds" else "$minutes:$seconds"
    }
}
