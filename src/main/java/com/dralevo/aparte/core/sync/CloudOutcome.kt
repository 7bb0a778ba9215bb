package com.dralevo.aparte.core.sync

// How one exchange with the cloud ended. Per-record findings arrive as events instead.
enum class CloudOutcome { OK, NETWORK, ACCOUNT, QUOTA, FAILED, LOCKED, NO_KEY, KEY_REFUSED }
