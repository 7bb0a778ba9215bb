package com.dralevo.aparte.core.secrets

import kotlinx.coroutines.flow.StateFlow

/**
 * Bloqueio separado para notas, com PIN próprio e desbloqueio opcional por Touch ID.
 */
interface NoteLocks {
    val state: StateFlow<NoteLockState>

    suspend fun create(pin: String): NotePinResult
    /**
     * Envelope defaults to null.
     */
    suspend fun unlock(pin: String, envelope: String? = null): Boolean
    suspend fun change(current: String, pin: String): NotePinResult
    suspend fun remove(current: String): NotePinResult
    suspend fun unlockWithTouchId(): Boolean
    /**
     * Not suspend, so it can be called outside a coroutine.
     */
    fun lockAll()
    suspend fun seal(text: String): String?
    suspend fun open(envelope: String): String?
}
