package com.dralevo.aparte.licensing.mac

/** JNI entry points into the native store bridge. */
internal object StoreNative {
    /**
     * Names and signatures must match the native exports; changing either throws
     * UnsatisfiedLinkError when the method is called.
     */
    @JvmStatic external fun start(): Int
    @JvmStatic external fun canPay(): Boolean
    @JvmStatic external fun products(ids: ByteArray): ByteArray?
    @JvmStatic external fun status(ids: ByteArray): ByteArray?
    @JvmStatic external fun purchase(product: String, window: String): ByteArray?
    @JvmStatic external fun sync(): ByteArray?
    @JvmStatic external fun nextUpdate(timeoutMs: Int, status: IntArray): ByteArray?
    /** Asks the OS for a review prompt over [window]. */
    @JvmStatic external fun requestReview(window: String)
}
