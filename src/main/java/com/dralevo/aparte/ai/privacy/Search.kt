/*
 * Finds a pattern's matches by trying only the candidate starts a Source supplies, and keeps only
 * hits that do not overlap.
 */
package com.dralevo.aparte.ai.privacy

// A rule's pattern, matched only at the start positions its `Source` offers,
// or over the whole text when any position may start a match.
internal class Search(pattern: String, val starts: Starts, val ignoreCase: Boolean = false) {
	val regex = if (ignoreCase) Regex(pattern, RegexOption.IGNORE_CASE) else Regex(pattern)

	fun all(source: Source): List<MatchResult> {
		val hits = source.starts(starts, ignoreCase) ?: return regex.findAll(source.text).toList()
		val out = mutableListOf<MatchResult>()
		var next = 0
		for (i in hits) {
			// Candidates arrive in ascending order, and one inside an earlier hit is skipped: a
			// hit over 3..7 sets next to 8, so a candidate at 5 is dropped.
			if (i < next) continue
			val match = regex.matchAt(source.text, i) ?: continue
			out += match
			next = if (match.range.isEmpty()) i + 1 else match.range.last + 1
		}
		return out
	}
}
