package com.dralevo.aparte.core.session

/** Permission status as the system reports it. */
enum class PermissionStatus {
    /**
     * The user has not been asked yet; of() maps this to NOT_ASKED.
     */
    NOT_DETERMINED,
    GRANTED,
    DENIED,
}
