package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.DeviceKeys
import com.dralevo.aparte.core.secrets.vault.DataVault

/** The opened data: the vault that holds its key slots, the data key in force and the device keys that seal it. */
class DataProtection(val vault: DataVault, val key: DataKey, val keys: DeviceKeys)
