/*
 * Turns each start spec into an ascending list of UTF-16 offsets where a rule's regex is worth
 * trying, and Search feeds that list to matchAt. Case-insensitive specs search the folded copy,
 * which has the same length as the text, so offsets found there index the original directly. Digit
 * starts are computed once and shared by every digit spec.
 */
package com.dralevo.aparte.ai.privacy

// The text a privacy pass redacts, plus indexes computed once for it.
internal class Source(val text: String) {
	// Case-folded text, index for index with `text`.
	val folded: String = fold(text)

	// Where a rule may start, or null when any position may. Offsets are UTF-16
	// indexes, the unit the matcher reports.
	fun starts(spec: Starts, ignoreCase: Boolean): List<Int>? {
		return when (spec) {
			Starts.Anywhere -> null
			is Starts.Words -> words(spec, ignoreCase)
			is Starts.Digits -> digits(spec)
			is Starts.Marks -> marks(spec.chars)
			is Starts.At -> text.indices.filter { spec.test(text, it) }
			is Starts.Before -> before(spec.anchor, ignoreCase)
			is Starts.Runs -> runs(spec)
		}
	}

	private fun words(spec: Starts.Words, ignoreCase: Boolean): List<Int> {
		val hay = if (ignoreCase) folded else text
		val out = mutableListOf<Int>()
		for (word in spec.words) {
			val needle = if (ignoreCase) fold(word) else word
			var at = hay.indexOf(needle)
			while (at >= 0) {
				// Each back offset turns a hit into an earlier start. With back 0 and 4, a word
				// found at 10 gives 10 and 6, and offsets below zero are dropped.
				for (back in spec.back) if (at >= back) out += at - back
				at = hay.indexOf(needle, at + 1)
			}
		}
		// Several words or offsets can give the same start, so duplicates are removed and
		// ascending order is restored for Search.
		return out.distinct().sorted()
	}

	private fun digits(spec: Starts.Digits): List<Int> {
		// Number starts whose first character the spec accepts, plus every
		// position of the extra marks when there are any.
		val base = digits.filter { spec.first(text[it]) }
		if (spec.also.isEmpty()) return base
		return (base + marks(spec.also)).distinct().sorted()
	}

	// Digit positions that can begin a number: an ASCII digit must not follow a
	// word character. Computed once for all digit-anchored rules.
	private val digits = text.indices.filter {
		// A non-ASCII digit always qualifies. In "x12" neither 1 nor 2 qualifies, while in " 12"
		// only the 1 does.
		text[it].isDigit() && (it == 0 || (text[it] !in '0'..'9' || !word(text[it - 1])))
	}

	private fun marks(chars: String): List<Int> {
		val out = mutableListOf<Int>()
		for (mark in chars) {
			var at = text.indexOf(mark)
			while (at >= 0) {
				out += at
				at = text.indexOf(mark, at + 1)
			}
		}
		return out.distinct().sorted()
	}

	private fun runs(spec: Starts.Runs): List<Int> {
		val out = mutableListOf<Int>()
		var i = 0
		while (i < text.length) {
			if (!spec.inside(text[i])) {
				i++
				continue
			}
			val run = i
			// Only the first index of each maximal run of accepted characters is kept, and only
			// when the run is at least min long.
			while (i < text.length && spec.inside(text[i])) i++
			if (i - run >= spec.min) out += run
		}
		return out
	}

	// For each occurrence of the anchor, every position from the start of its
	// word up to it, never reaching back past the previous occurrence.
	private fun before(anchor: String, ignoreCase: Boolean): List<Int> {
		val hay = if (ignoreCase) folded else text
		val needle = if (ignoreCase) fold(anchor) else anchor
		val out = mutableListOf<Int>()
		var floor = 0
		var at = hay.indexOf(needle)
		while (at >= 0) {
			var start = at
			// The walk stops at floor, the previous anchor's index. For "ab@cd@" with anchor "@",
			// this gives 0 and 1, then 2, 3 and 4.
			while (start > floor && !text[start - 1].isWhitespace()) start--
			for (i in start until at) out += i
			floor = at
			at = hay.indexOf(needle, at + 1)
		}
		return out
	}

	companion object {
		// Per-character case folding that keeps every position.
		fun fold(value: String) = value.map { it.uppercaseChar().lowercaseChar() }.joinToString("")

		// ASCII word character: letter, digit or underscore.
		private fun word(value: Char) = value in 'a'..'z' || value in 'A'..'Z' || value in '0'..'9' || value == '_'
	}
}
