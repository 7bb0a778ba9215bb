package com.dralevo.aparte.core.sync.mac

/** The cloud-sync JNI entry points. */
object SyncNative {
    /** Whether the loaded native library includes the cloud-sync engine. */
    @JvmStatic external fun available(): Boolean

    /** Open a cloud-sync session from [state]; returns its handle. */
    @JvmStatic external fun open(state: ByteArray?): Int

    /** Start a fetch on [handle]. */
    @JvmStatic external fun fetch(handle: Int): Int

    /** Send [request] on [handle]. */
    @JvmStatic external fun send(handle: Int, request: ByteArray): Int

    /** Start deleting [handle]'s zone. */
    @JvmStatic external fun deleteZone(handle: Int): Int

    /**
     * Wait up to [timeoutMs] for output on [handle]. [status] is a
     * caller-owned one-slot IntArray that receives the outcome code.
     */
    @JvmStatic external fun poll(handle: Int, timeoutMs: Int, status: IntArray): ByteArray?

    /** Release [handle]. */
    @JvmStatic external fun close(handle: Int)

    /** The signed-in account state within [timeoutMs], or null. */
    @JvmStatic external fun user(timeoutMs: Int): ByteArray?
}
