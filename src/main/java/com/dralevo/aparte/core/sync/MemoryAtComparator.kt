package com.dralevo.aparte.core.sync

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Orders memory entries newest first by their `at` time; an entry without one counts as 0. */
internal class MemoryAtComparator : Comparator<JsonObject> {
	override fun compare(a: JsonObject, b: JsonObject): Int {
		val recordAt = RecordFields.long(b.jsonObject["at"]) ?: 0L
		val incomingAt = RecordFields.long(a.jsonObject["at"]) ?: 0L
		// Comparing b against a reverses the order, so larger `at` values come first; missing
		// counts as 0.
		return recordAt.compareTo(incomingAt)
	}
}
