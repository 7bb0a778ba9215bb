/*
 * Lists the calls made into the native store layer; implementations must provide every member
 * except requestReview, which does nothing by default.
 */
package com.dralevo.aparte.licensing.mac

/**
 * The replaceable native-store boundary.
 */
interface StoreBridge {
    fun start(): Int
    fun canPay(): Boolean
    fun products(ids: ByteArray): ByteArray?
    fun status(ids: ByteArray): ByteArray?
    fun purchase(product: String, window: String): ByteArray?
    fun sync(): ByteArray?
    fun nextUpdate(timeoutMs: Int, status: IntArray): ByteArray?
    fun requestReview(window: String) = Unit
}
