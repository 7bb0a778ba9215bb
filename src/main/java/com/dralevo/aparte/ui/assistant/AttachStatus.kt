package com.dralevo.aparte.ui.assistant

/** Where the reading of one attached file stands. */
enum class AttachStatus { READING, READY, FAILED }
