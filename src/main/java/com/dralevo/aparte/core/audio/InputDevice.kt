package com.dralevo.aparte.core.audio

/** An audio input (mic) for the device picker. [uid] identifies it; [name] is for display. */
data class InputDevice(val uid: String, val name: String, val isDefault: Boolean)
