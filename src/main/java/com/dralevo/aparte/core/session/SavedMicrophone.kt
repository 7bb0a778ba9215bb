package com.dralevo.aparte.core.session

/** Remembered microphone: its UID and display name. */
data class SavedMicrophone(val uid: String, val name: String)
