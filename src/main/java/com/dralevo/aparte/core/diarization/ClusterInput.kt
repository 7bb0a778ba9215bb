package com.dralevo.aparte.core.diarization

/** Inputs to clustering: one embedding per window plus the per-window
 *  segment index and region length. */
class ClusterInput(
    /** Source segment index for each window. */
    val segments: IntArray,
    /** Speech-region length of each window. */
    val durations: LongArray,
    val vectors: List<FloatArray>,
) {
    val size: Int get() = vectors.size
    companion object {
        /**
         * Entry i of segments and durations comes from windows[i]; vectors must follow the same
         * window order.
         */
        fun of(windows: List<Window>, vectors: List<FloatArray>) = ClusterInput(
            segments = IntArray(windows.size) { windows[it].segment },
            durations = LongArray(windows.size) { windows[it].regionLength },
            vectors = vectors,
        )
    }
}
