package com.dralevo.aparte.core.sync.mac

/**
 * The JVM-side boundary to the cloud-sync native library, abstracted over
 * [SyncNative] so callers can be tested without the native library.
 * [NativeSyncBridge] is the production implementation and forwards straight
 * to the `external` functions.
 */
interface SyncBridge {
    /** Whether the native sync engine is available. */
    fun available(): Boolean

    /** Open a sync session from [state]; returns its handle. */
    fun open(state: ByteArray?): Int

    /** Start a fetch on [handle]. */
    fun fetch(handle: Int): Int

    /** Send [request] on [handle]. */
    fun send(handle: Int, request: ByteArray): Int

    /** Start deleting [handle]'s zone. */
    fun deleteZone(handle: Int): Int

    /**
     * Wait up to [timeoutMs] for output on [handle]; the outcome code is
     * written to [status].
     */
    fun poll(handle: Int, timeoutMs: Int, status: IntArray): ByteArray?

    /** Release [handle]. */
    fun close(handle: Int)

    /** The account-state probe used by [MacCloudIdentity], waiting up to [timeoutMs]. */
    fun user(timeoutMs: Int): ByteArray?
}
