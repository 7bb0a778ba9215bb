package com.dralevo.aparte.app.desktop.prototype

/** Referanse til `PrototypeState.clearMemory`, tømmer minnet. */
internal class ClearMemoryRef(val receiver: PrototypeState) : () -> Unit {
    /**
     * Each call clears the memory of the state held at construction.
     */
    override fun invoke() {
        receiver.clearMemory()
    }
}
