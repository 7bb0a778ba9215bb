package com.dralevo.aparte.app.desktop.prototype

/** Referanse til `PrototypeState.connect`. */
internal class ConnectRef(val receiver: PrototypeState) : (Boolean) -> Unit {
    /**
     * The flag is passed to the state unchanged.
     */
    override fun invoke(connected: Boolean) {
        receiver.connect(connected)
    }
}
