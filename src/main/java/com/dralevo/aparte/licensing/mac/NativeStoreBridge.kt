/*
 * Forwards every StoreBridge call to the matching external function in StoreNative, passing
 * arguments and results through unchanged; null replies from the native side reach the caller as
 * they are.
 */
package com.dralevo.aparte.licensing.mac

import com.dralevo.aparte.core.common.NativeLibrary

/** Bridge over the native store layer; loads the native library before starting or asking for a review. */
object NativeStoreBridge : StoreBridge {
    override fun start(): Int {
        NativeLibrary.load()
        return StoreNative.start()
    }

    /**
     * This call and the ones below skip NativeLibrary.load(), so the library must already be
     * loaded when they run.
     */
    override fun canPay(): Boolean = StoreNative.canPay()

    override fun products(ids: ByteArray): ByteArray? = StoreNative.products(ids)

    override fun status(ids: ByteArray): ByteArray? = StoreNative.status(ids)

    override fun purchase(product: String, window: String): ByteArray? = StoreNative.purchase(product, window)

    override fun sync(): ByteArray? = StoreNative.sync()

    override fun nextUpdate(timeoutMs: Int, status: IntArray): ByteArray? = StoreNative.nextUpdate(timeoutMs, status)

    override fun requestReview(window: String) {
        NativeLibrary.load()
        StoreNative.requestReview(window)
    }
}
