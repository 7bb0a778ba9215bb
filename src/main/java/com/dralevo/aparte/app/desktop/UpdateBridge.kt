/*
 * Declares three calls: start returns a Boolean, check takes nothing, and busy takes a flag.
 */
package com.dralevo.aparte.app.desktop

interface UpdateBridge {
    fun start(): Boolean
    fun check()
    fun busy(busy: Boolean)
}
