package com.dralevo.aparte.core.calendar

import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountActivity
import com.dralevo.aparte.core.accounts.AccountPurpose

// Account activity that records nothing.
private object CalendarSyncAccountActivity : AccountActivity {
    /**
     * The body is empty, so every call discards the account, purpose and label.
     */
    override suspend fun record(account: Account, purpose: AccountPurpose, label: String) {
    }
}
