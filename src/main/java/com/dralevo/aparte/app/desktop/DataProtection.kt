package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.vault.DataVault

/** The opened data: the vault that holds its key slots and the data key in force. */
class DataProtection(val vault: DataVault, val key: DataKey)
