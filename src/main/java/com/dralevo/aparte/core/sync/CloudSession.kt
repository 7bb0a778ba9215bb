package com.dralevo.aparte.core.sync

// Whether the platform account is usable, and the user when it is.
data class CloudSession(val account: CloudAccount, val user: String? = null)
