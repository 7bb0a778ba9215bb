package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.BiometricKeys
import com.dralevo.aparte.core.secrets.vault.DataVault

/**
 * [TouchIdSlot] backed by [BiometricKeys] and the vault's Touch ID slot. Failures read as
 * unavailable, not enabled or not unlocked.
 */
internal class VaultTouchId(
    private val biometric: BiometricKeys,
) : TouchIdSlot {
    /**
     * If the availability check throws, Touch ID counts as unavailable.
     */
    override val available: Boolean get() = runCatching { biometric.available }.getOrDefault(false)
    override val keys: BiometricKeys get() = biometric

    override fun enable(vault: DataVault, dek: ByteArray): Boolean {
        if (!available) return false
        // Any exception from `enableTouch` reports false.
        return runCatching { vault.enableTouch(dek, biometric) }.isSuccess
    }

    override fun disable(vault: DataVault) {
        // Exceptions from `disableTouch` reach the caller.
        vault.disableTouch(biometric)
    }

    /**
     * A failed or cancelled unlock returns null.
     */
    override fun unlock(vault: DataVault): ByteArray? =
        runCatching { vault.unlockTouch(biometric, TouchIdStrings.REASON) }.getOrNull()
}
