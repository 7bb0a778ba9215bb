/*
 * Bundles one detector's kind, validity check and optional kind chooser with a Search built from
 * its pattern and start spec, which does the matching.
 */
package com.dralevo.aparte.ai.privacy

// One detector: where a match may start, its pattern, and the kind it stands
// for. `group` is the capture group a hit uses (0 = the whole match).
internal class Rule(
	val kind: PrivateKind,
	pattern: String,
	starts: Starts,
	val group: Int = 0,
	ignoreCase: Boolean = false,
	val valid: (String) -> Boolean = { true },
	// When set, picks the kind from the match; otherwise every hit is `kind`.
	val kindOf: ((MatchResult) -> PrivateKind)? = null,
) {
	val search = Search(pattern, starts, ignoreCase)
}
