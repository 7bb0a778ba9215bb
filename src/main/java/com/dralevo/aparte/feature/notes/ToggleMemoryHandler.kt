package com.dralevo.aparte.feature.notes

/**
 * Each call forwards once to toggleMemory on the same chat.
 */
internal class ToggleMemoryHandler(private val chat: GeneralChat) : () -> Unit {

    override fun invoke() {
        chat.toggleMemory()
    }
}
