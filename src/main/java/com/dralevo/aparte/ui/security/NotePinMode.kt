package com.dralevo.aparte.ui.security

/** The note-PIN form's modes. */
enum class NotePinMode { CREATE, CHANGE, REMOVE }
