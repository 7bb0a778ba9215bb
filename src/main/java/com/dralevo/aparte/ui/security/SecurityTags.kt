/*
 * Holds fixed string identifiers for the security screens' fields, strength meter, submit button,
 * alert and unlock controls as compile-time constants.
 */
package com.dralevo.aparte.ui.security

object SecurityTags {
    const val CURRENT = "security-current"
    const val PIN = "security-pin"
    const val CONFIRM = "security-confirm"
    const val METER = "security-meter"
    const val SUBMIT = "security-submit"
    const val ALERT = "security-alert"
    const val UNLOCK = "security-unlock"
    const val UNLOCK_FIELD = "security-unlock-field"
}
