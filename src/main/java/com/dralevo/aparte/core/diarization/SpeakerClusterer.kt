package com.dralevo.aparte.core.diarization

/**
 * Re-clusters a recording's per-window speaker embeddings from scratch:
 * agglomerative clustering, small-cluster cleanup and label smoothing.
 *
 * Supports both threshold clustering (no speaker count known upfront) and a
 * target count ([reclusterToCount]).
 */
class SpeakerClusterer(
    /** Numeric knobs for clustering, cleanup and the count search. */
    private val settings: DiarizationSettings = DiarizationSettings(),
) {

    /**
     * Re-cluster a whole recording's per-window embeddings: agglomerative
     * clustering, then either a plain renumbering (when [numClusters] > 0
     * forces an exact count) or absorption of clusters shorter than the
     * minimum length into other clusters, and finally smoothing over
     * [ClusterInput.segments].
     */
    fun recluster(
        input: ClusterInput,
        threshold: Float = settings.clusterThreshold,
        numClusters: Int = 0,
        minClusterSeconds: Double = settings.minClusterSeconds,
        minClusterShare: Double = settings.minClusterShare,
        minClusterShareCapSeconds: Double = settings.minClusterShareCapSeconds,
    ): IntArray {
        var labels = Agglomerative.cluster(input.vectors, threshold, numClusters)
        // The minimum cluster length is the larger of the absolute floor and
        // a share of total speech, that share capped at
        // [minClusterShareCapSeconds].
        val effectiveMinSamples = kotlin.math.min(
            (minClusterShare * input.durations.sum()).toLong(),
            settings.samples(minClusterShareCapSeconds),
        )
        // Example: a share of 0.1 over durations summing to 1,000,000 samples gives 100,000,
        // unless the capped seconds convert to fewer; the absolute floor is then applied on top.
        val minSamples = maxOf(
            settings.samples(minClusterSeconds),
            effectiveMinSamples,
        )
        // A forced count skips small-cluster absorption, since absorbing merges clusters and would
        // drop below the requested count.
        labels = if (numClusters > 0) {
            Labels.renumber(labels)
        } else {
            Labels.absorbSmall(labels, input.durations, input.vectors, minSamples)
        }
        return Labels.smooth(labels, input.segments)
    }

    /**
     * Same as [recluster] but aiming at [count] clusters: while fewer than
     * [count] clusters come out, the threshold is stepped up by
     * `countThresholdStep` until `countThresholdLimit`; while more remain,
     * the two clusters with the most similar centroids are merged.
     */
    fun reclusterToCount(
        input: ClusterInput,
        count: Int,
        threshold: Float = settings.countThreshold,
        minClusterSeconds: Double = settings.minClusterSeconds,
    ): IntArray {
        var t = threshold
        // A zero share leaves the absolute floor as the only minimum length when aiming for a
        // count.
        var labels = recluster(input, t, minClusterSeconds = minClusterSeconds, minClusterShare = 0.0)
        // Stops at the threshold limit even if still short of count; fewer clusters than count are
        // then returned as they are.
        while (labels.toSet().size < count && t < settings.countThresholdLimit) {
            t += settings.countThresholdStep
            labels = recluster(input, t, minClusterSeconds = minClusterSeconds, minClusterShare = 0.0)
        }
        // Each pass merges one pair, so this ends with exactly count clusters.
        while (labels.toSet().size > count) {
            val ids = labels.toSet().toList()
            val centroids = ids.associateWith { l ->
                Vectors.mean(input.vectors.filterIndexed { i, _ -> labels[i] == l })
            }
            var best = ids[0] to ids[1]
            var bestSim = Float.NEGATIVE_INFINITY
            for (x in ids.indices) {
                for (y in x + 1 until ids.size) {
                    // Centroids from Vectors.mean are unit length, so this dot product is their
                    // cosine similarity.
                    val s = Vectors.dot(centroids.getValue(ids[x]), centroids.getValue(ids[y]))
                    if (s > bestSim) {
                        bestSim = s
                        best = ids[x] to ids[y]
                    }
                }
            }
            val merged = best
            // The pair's second cluster is relabelled as the first.
            labels = Labels.renumber(
                IntArray(labels.size) { i -> if (labels[i] == merged.second) merged.first else labels[i] },
            )
        }
        return Labels.smooth(labels, input.segments)
    }

    /**
     * Labels every window: compacts [windows] (at most `maxWindows`),
     * clusters the compacted input by threshold, or toward [count] when it
     * is given, then maps each window to its compacted member's label and
     * renumbers the result.
     */
    fun label(
        windows: List<Window>,
        vectors: List<FloatArray>,
        liveLabels: List<Int>,
        count: Int? = null,
    ): IntArray {
        // Empty input returns an empty result without compacting or clustering.
        if (windows.isEmpty()) return IntArray(0)
        val compacted = WindowCompactor.compact(
            windows, vectors, liveLabels, settings.maxWindows,
        )
        val runLabels = if (count == null) {
            recluster(compacted.input)
        } else {
            reclusterToCount(compacted.input, count)
        }
        // members[i] is the compacted entry that window i was folded into.
        return Labels.renumber(IntArray(windows.size) { i -> runLabels[compacted.members[i]] })
    }

}
