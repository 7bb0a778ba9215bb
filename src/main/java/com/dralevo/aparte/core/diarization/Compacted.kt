package com.dralevo.aparte.core.diarization

/** Clustering input paired with the original window indices its entries
 *  stand in for. */
class Compacted(val input: ClusterInput, val members: IntArray)
