package com.dralevo.aparte.ai.privacy

// How placeholders are put back: ALL restores every value, USER_TERMS keeps
// the placeholders of stored kinds masked as their label.
enum class RestoreMode { ALL, USER_TERMS }
