package com.dralevo.aparte.app.desktop.mac

import com.dralevo.aparte.app.desktop.TouchIdSlot
import com.dralevo.aparte.app.desktop.VaultTouchId
import com.dralevo.aparte.core.secrets.mac.SecureEnclaveKeys

/**
 * macOS Touch ID binding: binds the vault to Secure Enclave keys via [VaultTouchId].
 */
object MacTouchId : TouchIdSlot by VaultTouchId(SecureEnclaveKeys)
