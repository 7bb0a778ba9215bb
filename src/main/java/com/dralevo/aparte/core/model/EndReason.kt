/*
 * Lists the three values a meeting's end reason can take, stored in Meeting.endReason.
 */
package com.dralevo.aparte.core.model

enum class EndReason {
    APP_QUIT,
    APP_RELEASED,
    SILENCE,
}
