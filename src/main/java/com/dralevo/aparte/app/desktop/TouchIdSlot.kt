package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.BiometricKeys
import com.dralevo.aparte.core.secrets.vault.DataVault

/** The Touch ID slot: wraps and unwraps a vault's DEK under biometrics. */
internal interface TouchIdSlot {
    /** Whether the biometrics slot can be used at all on this Mac. */
    val available: Boolean

    /** Wrap [dek] under the biometrics slot; returns false when that fails. */
    fun enable(vault: DataVault, dek: ByteArray): Boolean

    /** Stop using the biometrics slot for [vault]. */
    fun disable(vault: DataVault)

    /** Unwrap the vault's DEK through the biometrics slot, or null when that fails. */
    fun unlock(vault: DataVault): ByteArray?

    /** The biometric keys behind the slot; null by default. */
    val keys: BiometricKeys?
        get() = null

    /** No Touch ID: the slot is never available. */
    object None : TouchIdSlot {
        /**
         * Callers should check this before offering biometrics.
         */
        override val available: Boolean = false

        /**
         * Reports failure, so callers keep the non-biometric path.
         */
        override fun enable(vault: DataVault, dek: ByteArray): Boolean = false

        /**
         * There is nothing to remove when nothing was ever wrapped.
         */
        override fun disable(vault: DataVault) {
        }

        /**
         * Returns the same result as a failed unwrap.
         */
        override fun unlock(vault: DataVault): ByteArray? = null
    }
}
