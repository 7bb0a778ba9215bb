/*
 * Gathers the fixed tag strings for the Accounts settings section, plus a builder for tags that
 * name single calendars.
 */
package com.dralevo.aparte.feature.settings

/**
 * Test tags for the Accounts settings section.
 */
object AccountsTags {
    const val SECTION = "settings-accounts"

    const val CONNECT_GOOGLE = "accounts-connect-google"
    const val CONNECT_MICROSOFT = "accounts-connect-microsoft"

    const val ACCOUNT = "accounts-account"
    const val SYNC_NOW = "accounts-sync-now"

    const val SHEET = "accounts-sheet"
    const val CONTINUE = "accounts-continue"
    const val WAITING = "accounts-waiting"
    const val CALENDARS = "accounts-calendars"
    const val ERROR = "accounts-error"

    const val DISCONNECT = "accounts-disconnect"
    const val NOTICE = "accounts-notice"
    const val NICKNAME = "accounts-nickname"

    /**
     * Appends the id as given, so id "work" yields "accounts-calendar-work".
     */
    fun calendar(id: String) = "accounts-calendar-$id"
}
