/*
 * Implements the store client by calling a native bridge that answers with JSON bytes, decoding
 * those into private wire classes and mapping them onto the licensing model. Every bridge call
 * runs on the IO dispatcher through io, and read turns a throwing call, a null reply or
 * undecodable JSON into null, which each caller maps to its own fallback. The mapping helpers drop
 * entries whose product id PlanId.of does not recognize and replace unknown enum strings with
 * fallback values. updates polls nextUpdate in a loop, reading the result code from a one-element
 * array the bridge fills.
 */
package com.dralevo.aparte.licensing.mac

import com.dralevo.aparte.licensing.ExpirationReason
import com.dralevo.aparte.licensing.IntroOffer
import com.dralevo.aparte.licensing.OfferMode
import com.dralevo.aparte.licensing.PeriodUnit
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.ProductsResult
import com.dralevo.aparte.licensing.PurchaseOutcome
import com.dralevo.aparte.licensing.PurchaseResult
import com.dralevo.aparte.licensing.RenewalState
import com.dralevo.aparte.licensing.RestoreOutcome
import com.dralevo.aparte.licensing.RestoreResult
import com.dralevo.aparte.licensing.StoreClient
import com.dralevo.aparte.licensing.StoreFailure
import com.dralevo.aparte.licensing.StorePeriod
import com.dralevo.aparte.licensing.StoreProduct
import com.dralevo.aparte.licensing.StoreRenewal
import com.dralevo.aparte.licensing.StoreSnapshot
import com.dralevo.aparte.licensing.StoreTransaction

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * App Store client that talks to StoreKit through a [StoreBridge] and decodes the bridge's JSON replies
 * into the licensing model.
 */
class MacStore(
    private val bridge: StoreBridge = NativeStoreBridge,
    /** How long each native `nextUpdate` wait may block, in ms. */
    private val pollMs: Int = POLL_MS,
) : StoreClient {

    /**
     * Encoded once at construction as a JSON array of product ids in UTF-8, then passed to both
     * products and status; for example ids a and b become the bytes of ["a","b"].
     */
    private val ids = json.encodeToString(ListSerializer(String.serializer()), PlanId.productIds).encodeToByteArray()

    /**
     * A negative code or a throwing call both yield false; zero or any positive code yields true.
     */
    override suspend fun start(): Boolean = io { runCatching { bridge.start() }.getOrDefault(-1) >= 0 }

    /**
     * A throwing bridge call is treated as unable to pay.
     */
    override suspend fun canPay(): Boolean = io { runCatching { bridge.canPay() }.getOrDefault(false) }

    override suspend fun products(): ProductsResult {
        val wire = read(WireProducts.serializer()) { bridge.products(ids) }
            // An unreadable reply is reported as an empty catalog with a lost bridge.
            ?: return ProductsResult(emptyList(), StoreFailure.LOST)
        // Products with unrecognized ids are dropped by product(), and a null failure string stays
        // null.
        return ProductsResult(wire.products.mapNotNull { it.product() }, wire.failure.failure())
    }

    override suspend fun snapshot(): StoreSnapshot? {
        // Unlike the other calls, an unreadable reply yields null here rather than a LOST failure.
        val wire = read(WireStatus.serializer()) { bridge.status(ids) } ?: return null
        return StoreSnapshot(
            entitlements = wire.entitlements.mapNotNull { it.transaction() },
            latest = wire.latest.mapNotNull { it.transaction() },
            renewal = wire.renewal?.renewal(),
            failure = wire.failure.failure(),
            checkedAt = wire.now,
        )
    }

    override suspend fun purchase(plan: PlanId, window: String): PurchaseOutcome {
        val wire = read(WireOutcome.serializer()) { bridge.purchase(plan.productId, window) }
            ?: return PurchaseOutcome(PurchaseResult.FAILED, plan, StoreFailure.LOST)
        // Prefer the product the store reports; fall back to the requested plan.
        val product = PlanId.of(wire.product) ?: plan
        // An outcome string that names no PurchaseResult constant becomes FAILED.
        return PurchaseOutcome(
            result = enumOf<PurchaseResult>(wire.outcome) ?: PurchaseResult.FAILED,
            plan = product,
            failure = wire.failure.failure(),
        )
    }

    override suspend fun restore(): RestoreOutcome {
        // Reuses WireOutcome; its product field is ignored here.
        val wire = read(WireOutcome.serializer()) { bridge.sync() }
            ?: return RestoreOutcome(RestoreResult.FAILED, StoreFailure.LOST)
        return RestoreOutcome(
            result = enumOf<RestoreResult>(wire.outcome) ?: RestoreResult.FAILED,
            failure = wire.failure.failure(),
        )
    }

    /**
     * Waits natively for store events, emitting once per decodable event. A timeout just waits again;
     * any other status (including a failed native call) ends the flow.
     */
    override fun updates(): Flow<Unit> = flow {
        // Out parameter the native wait writes its result code into; the same array is reused on
        // every pass.
        val status = IntArray(1)
        while (true) {
            // Stops the loop on cancellation before starting another wait that can block for up to
            // pollMs.
            currentCoroutineContext().ensureActive()
            // A throwing native call is treated like a lost bridge, so the flow ends instead of crashing.
            val bytes = io { runCatching { bridge.nextUpdate(pollMs, status) }.getOrElse { status[0] = LOST; null } }
            when (status[0]) {
                // An event whose bytes are null or fail to decode is skipped and the loop waits
                // again; only Unit is emitted, never the event's fields.
                EVENT -> bytes?.let { decode(WireEvent.serializer(), it) }?.let { emit(Unit) }
                TIMEOUT -> Unit
                else -> return@flow
            }
        }
    }

    /**
     * A throwing call, a null reply and bad JSON all collapse to the same null, so callers cannot
     * tell them apart.
     */
    private suspend fun <T> read(strategy: DeserializationStrategy<T>, call: () -> ByteArray?): T? =
        io { runCatching { call() }.getOrNull() }?.let { decode(strategy, it) }

    /**
     * Unknown keys are tolerated, but a missing required field anywhere, even in one nested entry,
     * fails the whole decode to null.
     */
    private fun <T> decode(strategy: DeserializationStrategy<T>, bytes: ByteArray): T? =
        runCatching { json.decodeFromString(strategy, bytes.decodeToString()) }.getOrNull()

    private fun WireProduct.product(): StoreProduct? {
        val product = PlanId.of(id) ?: return null
        return StoreProduct(
            plan = product,
            name = name,
            price = price,
            amount = amount.toDoubleOrNull(),
            currency = currency,
            perMonth = perMonth,
            period = period?.period(),
            intro = intro?.offer(),
            eligible = eligible,
        )
    }

    /**
     * An unknown unit string yields no period, and offer() then drops the whole intro offer.
     */
    private fun WirePeriod.period(): StorePeriod? =
        enumOf<PeriodUnit>(unit)?.let { StorePeriod(it, value) }

    private fun WireOffer.offer(): IntroOffer? {
        val period = period.period() ?: return null
        return IntroOffer(
            mode = enumOf<OfferMode>(mode) ?: OfferMode.OTHER,
            price = price,
            period = period,
            count = count,
        )
    }

    /**
     * Transactions for unrecognized products are dropped from the entitlements and latest lists.
     */
    private fun WireTransaction.transaction(): StoreTransaction? {
        val plan = PlanId.of(product) ?: return null
        return StoreTransaction(
            plan = plan,
            purchasedAt = purchased,
            expiresAt = expires,
            revokedAt = revoked,
            intro = intro,
            upgraded = upgraded,
            sandbox = sandbox,
        )
    }

    /**
     * An unknown state becomes UNKNOWN, an unrecognized next product becomes null, and a missing
     * reason stays null while an unknown one becomes UNKNOWN.
     */
    private fun WireRenewal.renewal(): StoreRenewal? {
        val plan = PlanId.of(product) ?: return null
        return StoreRenewal(
            plan = plan,
            state = enumOf<RenewalState>(state) ?: RenewalState.UNKNOWN,
            willAutoRenew = willAutoRenew,
            next = PlanId.of(next),
            renewsAt = renews,
            expiresAt = expires,
            graceUntil = grace,
            retry = retry,
            reason = reason?.let { enumOf<ExpirationReason>(it) ?: ExpirationReason.UNKNOWN },
            intro = intro,
        )
    }

    /**
     * Null stays null, meaning no failure; a string such as "xyz" that matches no constant becomes
     * OTHER.
     */
    private fun String?.failure(): StoreFailure? =
        this?.let { enumOf<StoreFailure>(it) ?: StoreFailure.OTHER }

    /** Runs a blocking bridge call on the IO dispatcher. */
    private suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }

    @Serializable
    private class WireEvent(val t: String, val product: String? = null)

    @Serializable
    private class WireProducts(val products: List<WireProduct> = emptyList(), val failure: String? = null)

    /**
     * id and price have no defaults, so one product missing either makes the whole products reply
     * unreadable.
     */
    @Serializable
    private class WireProduct(
        val id: String,
        val type: String = "",
        val name: String = "",
        val price: String,
        val amount: String = "",
        val currency: String = "",
        val perMonth: String? = null,
        val period: WirePeriod? = null,
        val intro: WireOffer? = null,
        val eligible: Boolean = false,
    )

    @Serializable
    private class WirePeriod(val unit: String, val value: Int)

    @Serializable
    private class WireOffer(val mode: String, val price: String, val period: WirePeriod, val count: Int = 1)

    /**
     * now is required, so a status reply without it yields a null snapshot.
     */
    @Serializable
    private class WireStatus(
        val entitlements: List<WireTransaction> = emptyList(),
        val latest: List<WireTransaction> = emptyList(),
        val renewal: WireRenewal? = null,
        val failure: String? = null,
        val now: Long,
    )

    /**
     * product and purchased are required; one transaction missing them fails the whole status
     * decode.
     */
    @Serializable
    private class WireTransaction(
        val product: String,
        val purchased: Long,
        val expires: Long? = null,
        val revoked: Long? = null,
        val intro: Boolean = false,
        val upgraded: Boolean = false,
        val sandbox: Boolean = false,
    )

    /**
     * product, state and willAutoRenew have no defaults and must be present.
     */
    @Serializable
    private class WireRenewal(
        val product: String,
        val state: String,
        val willAutoRenew: Boolean,
        val next: String? = null,
        val renews: Long? = null,
        val expires: Long? = null,
        val grace: Long? = null,
        val retry: Boolean = false,
        val reason: String? = null,
        val intro: Boolean = false,
    )

    /**
     * outcome is required; without it purchase and restore report FAILED with LOST.
     */
    @Serializable
    private class WireOutcome(val outcome: String, val product: String? = null, val failure: String? = null)

    private companion object {
        const val POLL_MS = 1000
        // Result codes compared against status[0] in updates; any other code, LOST included, ends
        // the flow.
        const val EVENT = 0
        const val TIMEOUT = 1
        const val LOST = -2

        // Shared by every decode; ignoreUnknownKeys lets the bridge add fields without breaking
        // older wire classes.
        val json = Json { ignoreUnknownKeys = true }

        // Matches the constant name exactly and case-sensitively, returning null when nothing
        // matches so each caller picks its own fallback.
        inline fun <reified E : Enum<E>> enumOf(value: String): E? =
            enumValues<E>().firstOrNull { it.name == value }
    }
}
