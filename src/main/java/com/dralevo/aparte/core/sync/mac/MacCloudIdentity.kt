package com.dralevo.aparte.core.sync.mac

import com.dralevo.aparte.core.sync.CloudAccount
import com.dralevo.aparte.core.sync.CloudIdentity
import com.dralevo.aparte.core.sync.CloudSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The mac [CloudIdentity]: asks [bridge] for the signed-in account on the IO
 * dispatcher and parses the reply with [CloudIdentity.parse].
 *
 * Any bridge fault (absent library, throw, timeout) degrades to a
 * [CloudAccount.NOT_ENTITLED] session.
 */
class MacCloudIdentity(
    private val bridge: SyncBridge = NativeSyncBridge,
    private val timeoutMs: Int = TIMEOUT_MS,
) : CloudIdentity {
    override suspend fun user(): CloudSession = withContext(Dispatchers.IO) {
        // Catching Throwable also covers errors such as UnsatisfiedLinkError when the native
        // library is absent, so every failure yields NOT_ENTITLED with no user.
        val reply = try {
            bridge.user(timeoutMs)
        } catch (_: Throwable) {
            return@withContext CloudSession(CloudAccount.NOT_ENTITLED)
        }
        // A null reply is passed to parse as null; otherwise the bytes are decoded as UTF-8.
        CloudIdentity.parse(reply?.decodeToString())
    }

    companion object {
        /**
         * 15 seconds, passed on to the native call as its wait bound.
         */
        const val TIMEOUT_MS = 15_000
    }
}
