package com.dralevo.aparte.core.diarization

/**
 * Bounds the number of inputs to the cluster solve. Neighbouring windows are merged in pairs
 * (summed, re-normalised embedding, summed duration, mapped source members), coarsening the join
 * key only when the cap still fails: same (segment, live label), then same live label across
 * segments, then forced pairing.
 * At or under the cap every window stays its own group, with its original vector.
 */
object WindowCompactor {

    /**
     * @param vectors per-window embedding.
     * @param liveLabels per-window live label.
     */
    fun compact(windows: List<Window>, vectors: List<FloatArray>, liveLabels: List<Int>, max: Int): Compacted {
        // Copied because merging adds into the sum in place; the caller's vectors must stay
        // untouched.
        var groups = windows.indices.map { g ->
            Group(windows[g].segment, liveLabels[g], windows[g].regionLength, vectors[g].copyOf(), mutableListOf(g))
        }
        var keyLevel = 0
        // Level 2 pairs anything, so a pass fails only at one group; keyLevel then reaches 3 and
        // the loop ends, even if max is below 1.
        while (groups.size > max && keyLevel < 3) {
            val before = groups.size
            groups = mergePairs(groups, keyLevel)
            // A level is retried while it still merges; each pass at most halves the count.
            if (groups.size == before) keyLevel++   // this key merged nothing; coarsen
        }
        val memberIndex = IntArray(windows.size)
        groups.forEachIndexed { c, group -> group.originals.forEach { memberIndex[it] = c } }
        val segments = IntArray(groups.size) { groups[it].segment }
        val durations = LongArray(groups.size) { groups[it].duration }
        // Lone members keep their original vector as given; merged groups get their summed vector
        // re-normalised.
        val vecs = groups.map { if (it.originals.size == 1) vectors[it.originals.single()] else Vectors.normalize(it.sum) }
        return Compacted(ClusterInput(segments, durations, vecs), memberIndex)
    }

    private class Group(
        val segment: Int,
        val label: Int,
        var duration: Long,
        val sum: FloatArray,
        val originals: MutableList<Int>,
    )

    private fun mergePairs(groups: List<Group>, level: Int): List<Group> {
        val out = ArrayList<Group>()
        var h = 0
        while (h < groups.size) {
            val a = groups[h]
            val b = groups.getOrNull(h + 1)
            if (b != null && joinable(a, b, level)) {
                Vectors.addInto(a.sum, b.sum)
                a.duration += b.duration
                a.originals.addAll(b.originals)
                out.add(a)
                h += 2
            } else {
                out.add(a)
                h += 1
            }
        }
        return out
    }

    private fun joinable(a: Group, b: Group, level: Int): Boolean = when (level) {
        0 -> a.segment == b.segment && a.label == b.label   // same segment and same live label
        1 -> a.label == b.label
        else -> true   // forced pairing
    }
}
