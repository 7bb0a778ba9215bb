package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.secrets.SecurityControl
import com.dralevo.aparte.core.secrets.SecurityResult
import com.dralevo.aparte.core.secrets.SecurityState
import kotlinx.coroutines.flow.StateFlow

/**
 * Records security-posture changes — the PIN and Touch ID — to the audit log as they
 * happen, and delegates the real work to the wrapped [SecurityControl].
 *
 * Every change attempt emits one event carrying its outcome; PIN verification is passed
 * through without being recorded.
 */
internal class AuditedSecurity(
    val delegate: SecurityControl,
    private val audit: AuditLog,
) : SecurityControl {

    /**
     * Read through on every access, so this view never drifts from the delegate's state.
     */
    override val state: StateFlow<SecurityState>
        get() = delegate.state

    /**
     * The delegate call is the argument, so it finishes before anything is recorded; if it throws,
     * no event is written.
     */
    override suspend fun createPin(pin: String): SecurityResult =
        note("pin_created", delegate.createPin(pin))

    override suspend fun changePin(current: String, newPin: String): SecurityResult =
        note("pin_changed", delegate.changePin(current, newPin))

    override suspend fun removePin(current: String): SecurityResult =
        note("pin_removed", delegate.removePin(current))

    override suspend fun enableTouchId(pin: String): SecurityResult =
        note("touch_id_on", delegate.enableTouchId(pin))

    override suspend fun disableTouchId(): SecurityResult =
        note("touch_id_off", delegate.disableTouchId())

    override suspend fun verify(pin: String): Boolean = delegate.verify(pin)

    private fun note(action: String, result: SecurityResult): SecurityResult {
        // Only the action and outcome label go into the record, so the PIN never reaches the audit
        // log.
        audit.record(AuditRecords.security(action, outcome(result)))
        return result
    }

    /**
     * There is no else branch, so a new SecurityResult variant won't compile until it gets a label
     * here.
     */
    private fun outcome(result: SecurityResult): String = when (result) {
        SecurityResult.Done -> "done"
        SecurityResult.WrongPin -> "wrong_pin"
        is SecurityResult.Failed -> "failed"
    }
}
