package com.dralevo.aparte.licensing

/** How much of the app the user may use. */
enum class EntitlementState { ACTIVE, INACTIVE }
