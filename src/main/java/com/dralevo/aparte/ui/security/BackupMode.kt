package com.dralevo.aparte.ui.security

/** Whether the form exports a copy or restores one. */
enum class BackupMode { EXPORT, RESTORE }
