package com.dralevo.aparte.licensing.web

import com.dralevo.aparte.core.audit.AuditHttp
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.ProductsResult
import com.dralevo.aparte.licensing.PurchaseOutcome
import com.dralevo.aparte.licensing.PurchaseResult
import com.dralevo.aparte.licensing.RestoreOutcome
import com.dralevo.aparte.licensing.RestoreResult
import com.dralevo.aparte.licensing.StoreClient
import com.dralevo.aparte.licensing.StoreFailure
import com.dralevo.aparte.licensing.StoreKind
import com.dralevo.aparte.licensing.StoreSnapshot

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The web store: opens a hosted checkout for the signed-in user and reads that user's
 * subscriber from RevenueCat's REST API.
 *
 * Every new read is compared with the last one: a lifetime entitlement the last read had and
 * this one lacks is remembered as revoked, together with the time it was first missed.
 */
class WebStore(
    private val config: WebStoreConfig,
    private val cloudUser: suspend () -> String?,
    private val memory: WebStoreMemory,
    private val clock: WallClock,
    private val open: (String) -> Boolean,
    private val region: String = WebPrices.region(),
    private val http: HttpClient,
    private val pendingMs: Long = PENDING_MS,
    private val fastMs: Long = FAST_MS,
    private val slowMs: Long = SLOW_MS,
) : StoreClient {

    override val kind = StoreKind.WEB

    /** There is no billing connection to open on the web. */
    override suspend fun start(): Boolean = true

    override suspend fun canPay(): Boolean = user() != null

    override suspend fun products(): ProductsResult {
        val user = user() ?: return ProductsResult(emptyList(), StoreFailure.NOT_ALLOWED)
        val cached = cache(user)?.let(RevenueCatSnapshot::parse)
        return ProductsResult(WebPrices.products(region, RevenueCatSnapshot.eligible(cached)))
    }

    /**
     * Reads are serialized so that two overlapping snapshots cannot both compare against the same
     * cached body and overwrite each other's results.
     */
    override suspend fun snapshot(): StoreSnapshot? = mutex.withLock {
        val now = clock.epochMillis()
        // With no signed-in user this returns an empty snapshot rather than a failure, so no
        // entitlement survives signing out.
        val user = user() ?: return@withLock StoreSnapshot(emptyList(), checkedAt = now)
        val previous = cache(user)?.let(RevenueCatSnapshot::parse)
        // The stored value is "<user> <millis>", so a revocation noted for another account, or one
        // with an unreadable time, yields null.
        val revoked = memory.read(REVOKED_KEY)?.takeIf { it.substringBefore(' ') == user }
            ?.substringAfter(' ')?.toLongOrNull()

        val body = when (val answer = fetch(user)) {
            is Answer.Body -> answer
            // A transient failure must not read as a lost subscription: keep what we knew and say
            // so.
            is Answer.Failed -> return@withLock stale(previous, revoked, now, answer.failure)
        }
        val fresh = RevenueCatSnapshot.parse(body.text)
            ?: return@withLock stale(previous, revoked, now, StoreFailure.OTHER)

        // With no cached body, such as on the first read or after switching accounts, nothing can
        // count as lost.
        val lost = RevenueCatSnapshot.lifetimeOf(previous) != null &&
            RevenueCatSnapshot.lifetimeOf(fresh) == null
        // A revocation remembered from an earlier read keeps being reported only while the
        // lifetime entitlement is still missing; once it comes back, the stored time is ignored.
        val refunded = if (lost) now else revoked.takeIf { RevenueCatSnapshot.lifetimeOf(fresh) == null }

        // Only a body that parses becomes the reading the next comparison is taken against.
        if (lost) memory.write(REVOKED_KEY, "$user $now")
        memory.write(BODY_KEY, "$user\n${body.text}")

        // Once an entitlement shows up, the pending checkout window is over.
        if (RevenueCatSnapshot.of(fresh, now).entitlements.isNotEmpty()) waitingUntil = 0L
        return@withLock RevenueCatSnapshot.of(fresh, now, refunded)
    }

    override suspend fun purchase(plan: PlanId, window: String): PurchaseOutcome {
        // Without an account the charge could not reach RevenueCat under any name.
        val user = user() ?: return PurchaseOutcome(PurchaseResult.UNAVAILABLE, plan, StoreFailure.NOT_ALLOWED)
        // If the browser could not be opened, no pending window starts.
        if (!open(config.checkout(user, plan))) return PurchaseOutcome(PurchaseResult.FAILED, plan, StoreFailure.SYSTEM)

        // With the defaults, this gives 30 minutes of polling every 5 s, which is up to 360 reads.
        waitingUntil = clock.epochMillis() + pendingMs
        return PurchaseOutcome(PurchaseResult.PENDING, plan)
    }

    override suspend fun restore(): RestoreOutcome {
        user() ?: return RestoreOutcome(RestoreResult.FAILED, StoreFailure.NOT_ALLOWED)
        // On the web, restoring is re-reading the subscriber.
        return when (val done = snapshot()) {
            // Null means the read failed and there was no cached body for this user to fall back
            // on.
            null -> RestoreOutcome(RestoreResult.FAILED, StoreFailure.NETWORK)
            else -> done.failure?.let { RestoreOutcome(RestoreResult.FAILED, it) } ?: RestoreOutcome(RestoreResult.OK)
        }
    }

    override fun updates(): Flow<Unit> = flow {
        while (true) {
            // The interval is chosen anew before each wait, so the first emission comes one
            // interval after collection starts.
            delay(if (waiting()) fastMs else slowMs)
            emit(Unit)
        }
    }

    /**
     * True while a checkout opened from here may still be completing; set when the browser was
     * opened and cleared once a read shows an entitlement.
     */
    fun waiting(): Boolean = clock.epochMillis() < waitingUntil
    /**
     * This is written by purchase and snapshot and read from the polling flow, which may run on
     * other threads.
     */
    @Volatile private var waitingUntil = 0L

    private val mutex = Mutex()

    // Keeps the last known subscriber when a fresh read fails.
    private fun stale(previous: RevenueCatSubscriber?, revoked: Long?, now: Long, failure: StoreFailure): StoreSnapshot? =
        previous?.let { RevenueCatSnapshot.of(it, now, revoked, failure) }

    /**
     * A failing user lookup is treated the same as being signed out.
     */
    private suspend fun user(): String? = Purchaser.of(runCatching { cloudUser() }.getOrNull())

    /**
     * The cached body is stored as "<user>\n<body>", so a body cached for a different account is
     * never compared against this user.
     */
    private suspend fun cache(user: String): String? =
        memory.read(BODY_KEY)?.takeIf { it.substringBefore('\n') == user }?.substringAfter('\n')

    private suspend fun fetch(user: String): Answer = runCatching {
        // The user id is encoded so it stays a single path segment even if it contains a slash.
        val answer = http.get("https://api.revenuecat.com/v1/subscribers/${user.encodeURLPathPart()}") {
            header("Authorization", "Bearer ${config.apiKey}")
            header("Accept", "application/json")
        }
        if (!answer.status.isSuccess()) {
            val status = answer.status.value
            return@runCatching when {
                // A rejected key is a problem with our configuration, not one a retry will fix.
                status == 401 || status == 403 -> Answer.Failed(StoreFailure.SYSTEM)

                // Anything below 500 except rate limiting is about what we sent.
                status < 500 && status != 429 -> Answer.Failed(StoreFailure.OTHER)
                else -> Answer.Failed(StoreFailure.NETWORK)
            }
        }
        Answer.Body(answer.bodyAsText())
    }.getOrElse { Answer.Failed(StoreFailure.NETWORK) }

    private sealed interface Answer {
        class Body(val text: String) : Answer
        class Failed(val failure: StoreFailure) : Answer
    }

    companion object {
        /** Memory keys for the last subscriber body and for the lifetime revocation. */
        const val BODY_KEY = "web.store.subscriber"
        const val REVOKED_KEY = "web.store.lifetime.revoked"

        /** How long after opening checkout the store keeps polling fast. */
        const val PENDING_MS = 30 * 60_000L

        /** Audit purpose for this store's HTTP traffic. */
        const val PURPOSE = "purchases"

        /** Poll intervals while a checkout is pending, and otherwise. */
        const val FAST_MS = 5_000L
        const val SLOW_MS = 30 * 60_000L

        /**
         * An HTTP client for the subscriber reads, routed through the egress audit under
         * [PURPOSE].
         */
        fun client(audit: AuditLog, engine: HttpClientEngine = CIO.create()) =
            AuditHttp.client(engine, audit, PURPOSE) {
                // A timeout throws, and fetch reports that as NETWORK.
                install(HttpTimeout) { requestTimeoutMillis = 20_000; connectTimeoutMillis = 10_000 }
                // Status codes are classified by the caller instead of being thrown.
                expectSuccess = false
            }
    }
}
