package com.dralevo.aparte.core.diarization

/** Agglomerative hierarchical clustering with average linkage.
 *  In threshold mode, never merges two clusters whose similarity is below
 *  [threshold]. Cosine similarity is maintained incrementally via the
 *  Lance–Williams update (size-weighted average of merged clusters). Each
 *  cluster's nearest neighbour is cached so only affected entries are recomputed
 *  after a merge. */
object Agglomerative {
    /** Clusters n vectors, returning a label per vector. With the default
     *  [numClusters] = 0, merging stops as soon as no pair clears [threshold]
     *  (auto cluster count). When [numClusters] is positive, merging continues
     *  until exactly that many clusters remain, regardless of [threshold]. */
    fun cluster(vectors: List<FloatArray>, threshold: Float, numClusters: Int = 0): IntArray {
        val n = vectors.size
        // Empty input returns an empty array; a single vector gets label 0.
        if (n <= 1) return IntArray(n)
        // The diagonal stays 0 and is never read, because refresh skips k == i.
        val sim = Array(n) { FloatArray(n) }
        for (i in 0 until n) for (j in i + 1 until n) {
            val d = Vectors.dot(vectors[i], vectors[j]); sim[i][j] = d; sim[j][i] = d
        }
        val size = IntArray(n) { 1 }; val active = BooleanArray(n) { true }; val parent = IntArray(n) { it }
        val nearest = IntArray(n); val nearestSim = FloatArray(n)
        for (i in 0 until n) refresh(n, active, sim, nearest, nearestSim, i)
        var clusters = n
        while (clusters > 1) {
            var ci = -1; var best = Float.NEGATIVE_INFINITY
            for (i in 0 until n) if (active[i] && nearest[i] >= 0 && nearestSim[i] > best) { best = nearestSim[i]; ci = i }
            if (ci < 0) break
            // Stop: either we've reached the target count, or no remaining merge clears the threshold.
            if (if (numClusters > 0) clusters <= numClusters else best < threshold) break
            val cj = nearest[ci]
            // Merge cj into ci (Lance–Williams average linkage on cosine sim).
            val tot = (size[ci] + size[cj]).toFloat()
            for (k in 0 until n) if (active[k] && k != ci && k != cj) {
                // Uses the pre-merge sizes, so it must run before size[ci] grows. E.g. sizes 2 and
                // 1 with similarities 0.6 and 0.3 to k give (1.2 + 0.3) / 3 = 0.5.
                val s = (size[ci] * sim[ci][k] + size[cj] * sim[cj][k]) / tot
                sim[ci][k] = s; sim[k][ci] = s
            }
            size[ci] += size[cj]; active[cj] = false; parent[cj] = ci; clusters--
            // Refresh ci's neighbour against the enlarged cluster, then repair any
            // neighbours that pointed to it or to the now-dead cj.
            refresh(n, active, sim, nearest, nearestSim, ci)
            for (k in 0 until n) if (active[k] && k != ci) {
                if (nearest[k] == ci || nearest[k] == cj) refresh(n, active, sim, nearest, nearestSim, k)
                else if (sim[k][ci] > nearestSim[k]) { nearest[k] = ci; nearestSim[k] = sim[k][ci] }
            }
        }
        val ids = HashMap<Int, Int>(); val out = IntArray(n)
        // Labels are dense and numbered by first appearance in input order, so vector 0 always
        // gets label 0.
        for (i in 0 until n) { val root = root(parent, i); out[i] = ids.getOrPut(root) { ids.size } }
        return out
    }

    /**
     * Strict > keeps the lowest index on ties. With no other active cluster, this leaves -1 and
     * negative infinity.
     */
    private fun refresh(n: Int, active: BooleanArray, sim: Array<FloatArray>, nearest: IntArray, nearestSim: FloatArray, i: Int) {
        var besti = -1; var bests = Float.NEGATIVE_INFINITY
        for (k in 0 until n) if (k != i && active[k] && sim[i][k] > bests) { bests = sim[i][k]; besti = k }
        nearest[i] = besti; nearestSim[i] = bests
    }

    /**
     * Each link points at the cluster that absorbed x, so the chain ends at an active cluster.
     */
    private fun root(parent: IntArray, x: Int): Int { var r = x; while (parent[r] != r) r = parent[r]; return r }
}
