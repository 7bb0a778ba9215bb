package com.dralevo.aparte.core.accounts

/** Why an authorization was started. */
enum class AccountPurpose(val id: String) {
    /**
     * The ids differ from the constant names, so match on [id], not name.
     */
    CONNECT("account_connect"),
    SYNC("calendar_sync"),
    DISCONNECT("account_disconnect"),
}
