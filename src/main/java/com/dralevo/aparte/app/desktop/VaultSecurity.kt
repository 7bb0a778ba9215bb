/*
 * Manages the PIN and Touch ID slots of a data vault and publishes which of them exist as a state
 * flow. Each mutating call goes through change, which runs the vault work on the IO dispatcher,
 * turns exceptions into Failed results, reports wrong PINs and failures, and re-reads the slot map
 * into the shared state. PIN checks unlock the PIN slot and compare the recovered key with the
 * held data key. The sync hooks run only after a PIN operation returns Done, and their failures
 * are swallowed.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.secrets.SecurityControl
import com.dralevo.aparte.core.secrets.SecurityResult
import com.dralevo.aparte.core.secrets.SecurityState
import com.dralevo.aparte.core.secrets.vault.DataVault
import com.dralevo.aparte.core.secrets.vault.PinCost
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * [SecurityControl] backed by the vault's PIN slot and the Touch ID slot, refreshing [state]
 * from the vault after every change. Vault work runs on [io].
 */
internal class VaultSecurity(
    private val vault: DataVault,
    private val dek: ByteArray,
    private val touchId: TouchIdSlot = TouchIdSlot.None,
    private val cost: PinCost = PinCost.DEFAULT,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** Notified after PIN changes; may veto PIN removal. */
    private val sync: PinSync = PinSync.None,
    /** Receives reports for wrong PINs and failed changes. */
    internal val errors: ErrorReports = ErrorReports.shared,
) : SecurityControl {
    private fun read(): SecurityState {
        // If listing slots throws, the empty map makes the state report neither a PIN nor Touch
        // ID.
        val slots = runCatching { vault.slots() }.getOrDefault(emptyMap())
        return SecurityState(
            pin = slots.containsKey("pin"),
            touchId = slots.containsKey("touch"),
            touchIdAvailable = touchId.available,
        )
    }

    /**
     * This is seeded once at construction, and change or refresh updates it afterwards.
     */
    private val _state = MutableStateFlow(read())

    override val state: StateFlow<SecurityState> = _state.asStateFlow()

    override suspend fun createPin(pin: String): SecurityResult {
        val result = change {
            vault.enablePin(dek, pin, cost, touchId.keys)
            SecurityResult.Done
        }
        // A failing sync hook does not turn a Done result into a failure.
        if (result == SecurityResult.Done) runCatching { withContext(io) { sync.pinSet(pin) } }
        return result
    }

    override suspend fun changePin(current: String, newPin: String): SecurityResult {
        val result = change {
            // The labeled return leaves only the change block, so change still reports WrongPin
            // and refreshes the state.
            if (!matches(current)) return@change SecurityResult.WrongPin
            vault.enablePin(dek, newPin, cost, touchId.keys)
            SecurityResult.Done
        }
        if (result == SecurityResult.Done) {
            runCatching { withContext(io) { sync.pinChanged(current, newPin) } }
        }
        return result
    }

    override suspend fun removePin(current: String): SecurityResult {
        // Sync can refuse removal with a reason; a failing check doesn't block it.
        runCatching { sync.blocksRemoval() }.getOrNull()?.let { return SecurityResult.Failed(it) }
        return removeVerified(current)
    }

    private suspend fun removeVerified(current: String): SecurityResult = change {
        if (!matches(current)) return@change SecurityResult.WrongPin
        // The Touch ID slot is cleared first, then the PIN slot.
        touchId.disable(vault)
        vault.disablePin(dek)
        SecurityResult.Done
    }.also { if (it == SecurityResult.Done) runCatching { withContext(io) { sync.pinRemoved() } } }

    /** Re-read state from the vault. */
    fun refresh() { _state.value = read() }

    override suspend fun verify(pin: String): Boolean = withContext(io) { matches(pin) }

    /**
     * Failures here are reported as BIOMETRY, but a wrong PIN is still reported as WRONG_PASSWORD.
     */
    override suspend fun enableTouchId(pin: String): SecurityResult = change(ErrorKind.BIOMETRY) {
        // Touch ID needs an existing PIN slot and the correct PIN.
        if (!vault.hasPin() || !matches(pin)) return@change SecurityResult.WrongPin
        if (touchId.enable(vault, dek)) SecurityResult.Done
        else SecurityResult.Failed(TouchIdStrings.FAILED)
    }

    override suspend fun disableTouchId(): SecurityResult = change {
        touchId.disable(vault)
        SecurityResult.Done
    }

    /**
     * Any exception from unlocking, as well as a key that differs from the data key, counts as no
     * match.
     */
    private fun matches(pin: String): Boolean = runCatching { vault.unlockPin(pin).contentEquals(dek) }.getOrDefault(false)

    private suspend fun change(failure: ErrorKind = ErrorKind.UNEXPECTED, block: () -> SecurityResult): SecurityResult = withContext(io) {
        // For example, an exception with a null message becomes Failed(TouchIdStrings.FAILED) and
        // is reported under the given failure kind.
        val result = runCatching(block).getOrElse { SecurityResult.Failed(it.message ?: TouchIdStrings.FAILED) }
        when (result) {
            SecurityResult.WrongPin -> errors.report(ErrorArea.SECURITY, ErrorKind.WRONG_PASSWORD)
            is SecurityResult.Failed -> errors.report(ErrorArea.SECURITY, failure)
            SecurityResult.Done -> Unit
        }
        // The state is re-read after every outcome, including WrongPin and Failed.
        _state.value = read()
        result
    }
}
