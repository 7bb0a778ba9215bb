package com.dralevo.aparte.core.sync.mac

import com.dralevo.aparte.core.common.NativeLibrary

/**
 * The production [SyncBridge]: loads the native library via
 * [NativeLibrary] and forwards to the matching [SyncNative] natives.
 */
object NativeSyncBridge : SyncBridge {
    /**
     * Short-circuits, so the external available() is never called when the library is reported
     * unavailable.
     */
    override fun available(): Boolean = NativeLibrary.available && SyncNative.available()
    override fun open(state: ByteArray?): Int {
        NativeLibrary.load()
        return SyncNative.open(state)
    }
    /**
     * Only open and user load the library, so this and the other handle calls expect a handle from
     * open.
     */
    override fun fetch(handle: Int): Int = SyncNative.fetch(handle)
    override fun send(handle: Int, request: ByteArray): Int = SyncNative.send(handle, request)
    override fun deleteZone(handle: Int): Int = SyncNative.deleteZone(handle)
    /**
     * status needs at least one slot to receive the outcome code.
     */
    override fun poll(handle: Int, timeoutMs: Int, status: IntArray): ByteArray? =
        SyncNative.poll(handle, timeoutMs, status)
    override fun close(handle: Int) = SyncNative.close(handle)
    override fun user(timeoutMs: Int): ByteArray? {
        // Make sure the native library is loaded before calling into it.
        NativeLibrary.load()
        return SyncNative.user(timeoutMs)
    }
}
