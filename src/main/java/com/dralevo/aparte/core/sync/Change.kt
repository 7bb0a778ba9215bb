package com.dralevo.aparte.core.sync

// One locally queued change: the entity it belongs to and the uid of the record it concerns.
data class Change(val entity: String, val uid: String)
