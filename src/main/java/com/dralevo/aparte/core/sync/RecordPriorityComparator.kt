package com.dralevo.aparte.core.sync

/** Orders records by the priority of their [RecordType]; records of an unknown type go last. */
class RecordPriorityComparator : Comparator<CloudRecord> {
	override fun compare(a: CloudRecord, b: CloudRecord): Int {
		// Unknown types get Int.MAX_VALUE, so they sort after every known priority.
		val priorityOfA = RecordType.of(a.type)?.priority ?: Int.MAX_VALUE
		val priorityOfB = RecordType.of(b.type)?.priority ?: Int.MAX_VALUE
		return priorityOfA.compareTo(priorityOfB)
	}
}
