package com.dralevo.aparte.core.common

import kotlinx.coroutines.flow.StateFlow

/**
 * Whether writes are currently allowed, and where a refused write is reported.
 */
interface WriteAccess {
  val writable: StateFlow<Boolean>

  /** Surface a refusal of the given write. */
  fun blocked(action: WriteAction)
}

/**
 * Reads the current value only; on refusal, blocked runs before false returns.
 */
fun WriteAccess.allows(action: WriteAction = WriteAction.EDIT): Boolean = writable.value.also { if (!it) blocked(action) }
