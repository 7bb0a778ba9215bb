/*
 * Fixed string tags naming the form's three input fields and its submit button.
 */
package com.dralevo.aparte.ui.security

object NotePinTags {
    const val CURRENT = "note-pin-current"
    const val PIN = "note-pin-new"
    const val CONFIRM = "note-pin-confirm"
    const val SUBMIT = "note-pin-submit"
}
