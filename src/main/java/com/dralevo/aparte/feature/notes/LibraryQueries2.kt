package com.dralevo.aparte.feature.notes

/**
 * Returns null for every value; the argument is never read.
 */
private suspend fun noPairQuery(value: String): Pair<String, String>? = null
