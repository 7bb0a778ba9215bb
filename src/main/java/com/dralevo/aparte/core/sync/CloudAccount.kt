package com.dralevo.aparte.core.sync

// How the device's account stands with the cloud.
enum class CloudAccount { AVAILABLE, NO_ACCOUNT, RESTRICTED, UNAVAILABLE, OFFLINE, NOT_ENTITLED }
