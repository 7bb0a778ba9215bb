package com.dralevo.aparte.core.sync

// Why one record did not go through.
enum class CloudFailure { MISSING, TOO_LARGE, QUOTA, OTHER }
