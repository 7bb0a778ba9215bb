/*
 * Splits each batch of window embeddings into runs wherever the dot product of neighbouring
 * vectors drops below the change threshold, and gives each run's mean one session-wide speaker id
 * from the online assigner. Every call appends its windows, embeddings and labels in call order
 * and adds each window's region length to its label's sample total, which drives the
 * speech-seconds and visibility checks.
 */
package com.dralevo.aparte.core.diarization

/** Keeps speaker ids stable across calls in one session. */
class LiveSpeakers(private val settings: DiarizationSettings = DiarizationSettings()) {

    private val assigner = OnlineSpeakerAssigner(settings.liveThreshold)

    private val _windows = mutableListOf<Window>()
    val windows: List<Window> get() = _windows

    private val _embeddings = mutableListOf<FloatArray>()
    val embeddings: List<FloatArray> get() = _embeddings

    private val _labels = mutableListOf<Int>()
    val labels: List<Int> get() = _labels

    private val samplesPerLabel = HashMap<Int, Long>()
    private var segments = 0

    val created: Int get() = assigner.speakers

    fun add(windows: List<Window>, vectors: List<FloatArray>): List<Int> {
        require(windows.size == vectors.size) { "${windows.size} windows for ${vectors.size} vectors" }

        // The counter advances before the empty check, so an empty batch still uses up a segment
        // number.
        val segment = segments++
        if (vectors.isEmpty()) return emptyList()

        val local = windows.map { it.copy(segment = segment) }
        val out = IntArray(local.size)

        var start = 0
        for (i in vectors.indices) {
            // The last index always cuts, so the final run is always assigned.
            val cut = i == vectors.lastIndex || Vectors.dot(vectors[i], vectors[i + 1]) < settings.changeThreshold
            if (!cut) continue

            val spoken = local[i].regionEnd - local[start].regionStart
            val mean = Vectors.mean(vectors.subList(start, i + 1))
            // A run spanning less than minNewSeconds may not open a new speaker and joins the
            // closest existing one instead.
            val id = assigner.assign(mean, spoken >= settings.samples(settings.minNewSeconds))

            for (j in start..i) {
                out[j] = id
                samplesPerLabel[id] = (samplesPerLabel[id] ?: 0) + local[j].regionLength
            }

            start = i + 1
        }

        _windows += local
        _embeddings += vectors
        _labels += out.toList()

        return out.toList()
    }

    fun speechSeconds(label: Int): Double = (samplesPerLabel[label] ?: 0L) / settings.sampleRate.toDouble()

    fun isVisible(label: Int): Boolean = speechSeconds(label) >= settings.visibleSeconds

    fun visible(): Set<Int> = samplesPerLabel.keys.filterTo(HashSet(), ::isVisible)
}
