package com.dralevo.aparte.core.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [WriteAccess] that is always writable and never reacts to a blocked action.
 */
object AlwaysWritable : WriteAccess {
    /**
     * Nothing holds the underlying MutableStateFlow, so this value can never change from true.
     */
    override val writable: StateFlow<Boolean> = MutableStateFlow(true).asStateFlow()

    override fun blocked(action: WriteAction) = Unit
}
