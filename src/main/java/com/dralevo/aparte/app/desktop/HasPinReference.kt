package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.vault.DataVault

// Bound reference to whether the vault has a PIN set.
internal class HasPinReference(private val receiver: DataVault) : () -> Boolean {
    /**
     * Asks the vault on every call, so a later PIN change is seen.
     */
    override fun invoke() = receiver.hasPin()
}
