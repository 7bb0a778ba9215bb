/*
 * Holds the map from placeholders such as [KIND_1] back to the private values they replaced, with
 * each placeholder's kind and per-kind counts, and writes those values back into text. restore
 * scans for placeholder-shaped tokens and leaves unknown ones untouched. For each known hit it
 * writes the value, a kind label or the placeholder itself. It picks between them by running url
 * on everything emitted so far, so values never land inside links.
 */
package com.dralevo.aparte.ai.privacy

class Redaction internal constructor(
	val values: Map<String, String>,
	val kinds: Map<String, PrivateKind>,
	val counts: Map<PrivateKind, Int>,
) {
	val empty: Boolean get() = values.isEmpty()
	val total: Int get() = counts.values.sum()

	fun restore(
		text: String,
		mode: RestoreMode = RestoreMode.ALL,
		json: Boolean = false,
		before: String = "",
	): String {
		// With no values or no '[' no placeholder can be replaced, so the text is returned
		// unchanged.
		if (values.isEmpty() || '[' !in text) return text
		return buildString {
			var last = 0
			PLACEHOLDER.findAll(text).forEach { match ->
				val value = values[match.value] ?: return@forEach
				// Every key in values must also be in kinds, because getValue throws otherwise.
				val kind = kinds.getValue(match.value)
				append(text, last, match.range.first)
				// This is the caller's preceding text plus the output built so far, so a link that
				// began in an earlier chunk is still detected.
				val context = before + this
				append(
					when {
						url(context) -> if (mode == RestoreMode.ALL) match.value else "[${kind.label}]"
						mode == RestoreMode.USER_TERMS && kind.stored -> "[${kind.label}]"
						kind == PrivateKind.TAGGED -> "[redacted]" + (if (json) escape(value) else value) + "[/redacted]"
						json -> escape(value)
						else -> value
					},
				)
				last = match.range.last + 1
			}
			append(text, last, text.length)
		}
	}

	fun stream(mode: RestoreMode = RestoreMode.ALL, json: Boolean = false) = StreamRestorer(this, mode, json)

	companion object {
		val NONE = Redaction(emptyMap(), emptyMap(), emptyMap())

		internal val PLACEHOLDER = Regex("""\[[A-Z_]+_\d+]""")
		private val SCHEME = Regex("""(?i)(?:^|[(\[<"'=])(?:[a-z][a-z0-9+.-]*://|mailto:|tel:|sms:|www\.)""")
		private val ANGLE = Regex("""(?i)<\s*(?:[a-z][a-z0-9+.-]*:|www\.)""")
		private const val BREAKS = " \t\n\r\u000B\u000C"

		// True when the text just before a placeholder is a live markdown link,
		// a bare URL or an angle-bracketed link. A placeholder there is never
		// replaced by its value.
		internal fun url(context: String): Boolean {
			var token = context
			for (index in context.indices.reversed()) {
				if (context[index] !in BREAKS) continue
				token = context.substring(index + 1)
				break
			}
			token = token.replace("\\/", "/")
			if (
				"://" in token ||
				"](" in token ||
				SCHEME.containsMatchIn(token)
			) {
				return true
			}
			val line = context.substringAfterLast('\n')
			return ANGLE.containsMatchIn(line.substring(line.lastIndexOf('>') + 1))
		}

		private fun escape(value: String) = buildString {
			for (character in value) append(
				when (character) {
					'\\' -> "\\\\"
					'"' -> "\\\""
					'\n' -> "\\n"
					'\r' -> "\\r"
					'\t' -> "\\t"
					else -> if (character.code < 0x20) "\\u" + character.code.toString(16).padStart(4, '0') else character
				},
			)
		}
	}
}
