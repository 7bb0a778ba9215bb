/*
 * Outcomes of note PIN create, change and remove calls.
 */
package com.dralevo.aparte.core.secrets

enum class NotePinResult { DONE, WRONG_PIN, SAME_AS_APP, FAILED }
