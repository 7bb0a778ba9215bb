package com.dralevo.aparte.core.storage.db

// uid del grupo al que pertenece una reunión.
data class GroupUidOfMeeting(
    val uid: String?
)
