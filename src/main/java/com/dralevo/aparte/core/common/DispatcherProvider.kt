/*
 * Supplies a coroutine dispatcher for each kind of work; database uses the io dispatcher unless
 * overridden.
 */
package com.dralevo.aparte.core.common

import kotlinx.coroutines.CoroutineDispatcher

interface DispatcherProvider {
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
    val transcription: CoroutineDispatcher
    val diarization: CoroutineDispatcher

    val database: CoroutineDispatcher
        get() = io
}
