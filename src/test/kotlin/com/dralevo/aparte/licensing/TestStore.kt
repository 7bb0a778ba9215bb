package com.dralevo.aparte.licensing

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.licensing.mac.StoreBridge
import com.dralevo.aparte.licensing.web.WebStoreMemory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

const val DAY = 86_400_000L

/** Stored values, as the settings store keeps them for the stores and the review prompt. */
class Memory : WebStoreMemory, ReviewMemory {
    val values = mutableMapOf<String, String>()
    override suspend fun read(key: String) = values[key]
    override suspend fun write(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}

/** A clock the test moves. */
class TestClock(var now: Long = 1_700_000_000_000L) : WallClock {
    override fun epochMillis() = now
}

/**
 * The store bridge as the tests set it up: it answers the JSON the test gives it. This is the only
 * place a paid store exists.
 */
class TestBridge(var status: String? = null) : StoreBridge {
    var pays = true
    var products: String? = null
    var purchase: String? = null
    var sync: String? = null
    var statusCalls = 0

    override fun start() = -1
    override fun canPay() = pays
    override fun products(ids: ByteArray) = products?.encodeToByteArray()
    override fun status(ids: ByteArray): ByteArray? = status?.encodeToByteArray().also { statusCalls++ }
    override fun purchase(product: String, window: String) = purchase?.encodeToByteArray()
    override fun sync() = sync?.encodeToByteArray()
    override fun nextUpdate(timeoutMs: Int, status: IntArray): ByteArray? = null.also { status[0] = -2 }
}

/** One transaction on the bridge's wire. */
fun txn(plan: PlanId, purchased: Long, expires: Long? = null, intro: Boolean = false) =
    """{"product":"${plan.productId}","purchased":$purchased""" +
        (expires?.let { ""","expires":$it""" } ?: "") + ""","intro":$intro}"""

/** A status reply on the bridge's wire. */
fun statusJson(now: Long, entitlements: List<String> = emptyList(), latest: List<String> = entitlements, renewal: String? = null, failure: String? = null) =
    """{"entitlements":[${entitlements.joinToString(",")}],"latest":[${latest.joinToString(",")}],""" +
        (renewal?.let { """"renewal":$it,""" } ?: "") + (failure?.let { """"failure":"$it",""" } ?: "") + """"now":$now}"""

fun testScope() = CoroutineScope(SupervisorJob() + Dispatchers.Default)

suspend fun <T> StateFlow<T>.awaitFor(test: (T) -> Boolean): T = withTimeout(5_000) { first(test) }
