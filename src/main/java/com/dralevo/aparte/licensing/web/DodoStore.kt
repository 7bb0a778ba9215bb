/*
 * Implements the app's store client over a web license API: purchases only open a checkout URL,
 * and a key the user enters is turned into a license by activating it. Activation posts the key,
 * maps the returned product to a plan and saves a license record as JSON in WebStoreMemory. Later,
 * snapshot validates that record under the mutex and saves the verdict. Deactivate releases the
 * activation remotely before clearing the record. The licensed flag mirrors whether a record is
 * stored and is refreshed by start, snapshot and every save.
 */
package com.dralevo.aparte.licensing.web

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.licensing.ActivationResult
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
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Dodo Payments through its License API; checkout opens on a Dodo-hosted page.
 *
 * Network failures keep the stored license, and [updates] ticks every [everyMs].
 */
class DodoStore(
    private val config: DodoConfig,
    private val memory: WebStoreMemory,
    private val clock: WallClock,
    private val open: (String) -> Boolean,
    private val http: HttpClient,
    private val region: String = WebPrices.region(),
    private val everyMs: Long = CHECK_MS,
) : StoreClient {
    /**
     * Only snapshot takes this lock, so overlapping validations cannot both read the record and
     * then overwrite each other's save.
     */
    private val mutex = Mutex()

    /**
     * Volatile so callers on other threads see the latest write from start, snapshot or save
     * without taking the mutex.
     */
    @Volatile
    var licensed: Boolean = false
        private set

    override val kind = StoreKind.LICENSE

    override suspend fun start(): Boolean {
        // Reads storage only, with no network call, and reports success whether or not a license
        // is stored.
        licensed = license() != null
        return true
    }

    override suspend fun canPay() = true

    override suspend fun products() = ProductsResult(WebPrices.products(region, true))

    override suspend fun snapshot(): StoreSnapshot? =
        mutex.withLock {
            val now = clock.epochMillis()
            val stored = license()
            // Re-derived from storage on every check, so the flag follows changes to the stored
            // record.
            licensed = stored != null
            if (stored == null) {
                // With nothing stored there is nothing to validate, so no request is sent.
                StoreSnapshot(entitlements = emptyList(), checkedAt = now, manageUrl = config.portal)
            } else {
                // A failed validation saves nothing, so the stored verdict and checkedAt stay at
                // the last answered check and the failure is carried into the snapshot.
                when (val answer = call("/licenses/validate", ValidateRequest(stored.key, stored.instance)) { body -> json.decodeFromString<ValidateResponse>(body).valid }) {
                    is Answer.Ok -> {
                        val valid = answer.value
                        // A valid reply clears the end time, a first invalid reply stamps it with
                        // now, and later invalid replies keep that first stamp, because the
                        // existing endedAt wins over now.
                        val ended = if (valid) null else stored.endedAt ?: now
                        val checked = stored.copy(checkedAt = now, valid = valid, endedAt = ended)
                        // Saved before building the result, which also updates licensed.
                        save(checked)
                        checked.snapshot(now, config.live, config.portal)
                    }
                    is Answer.Failed -> stored.snapshot(now, config.live, config.portal, answer.failure)
                }
            }
        }

    override suspend fun purchase(plan: PlanId, window: String): PurchaseOutcome {
        // A plan with an empty product id cannot be bought, so no checkout is opened.
        if (config.product(plan).isEmpty()) return PurchaseOutcome(PurchaseResult.UNAVAILABLE, plan, StoreFailure.UNAVAILABLE)
        // Opening the page only yields PENDING; nothing is stored here, and a license appears only
        // after a key is activated.
        return if (open(config.checkout(plan))) PurchaseOutcome(PurchaseResult.PENDING, plan) else PurchaseOutcome(PurchaseResult.FAILED, plan, StoreFailure.SYSTEM)
    }

    /** Without a stored license there is nothing to restore; otherwise a fresh check decides. */
    override suspend fun restore(): RestoreOutcome {
        if (license() == null) return RestoreOutcome(RestoreResult.OK)
        val checked = snapshot() ?: return RestoreOutcome(RestoreResult.FAILED, StoreFailure.NETWORK)
        val failure = checked.failure ?: return RestoreOutcome(RestoreResult.OK)
        return RestoreOutcome(RestoreResult.FAILED, failure)
    }

    /** Activates [key] on this device and stores the resulting license. */
    override suspend fun activate(key: String): ActivationResult {
        // Surrounding whitespace is dropped; a blank key fails without a network call.
        val clean = key.trim()
        if (clean.isEmpty()) return ActivationResult.NOT_FOUND
        val current = license()
        // The same key is already active here.
        if (current != null && current.key == clean && current.valid) return ActivationResult.ACTIVATED

        // The reply's id becomes the stored instance id that validate and deactivate send back
        // later.
        val outcome = call("/licenses/activate", ActivateRequest(clean, DEVICE)) { body -> json.decodeFromString<ActivateResponse>(body) }
        return when (outcome) {
            is Answer.Failed -> outcome.activation
            is Answer.Ok -> {
                val activated = outcome.value
                when (val plan = config.plan(activated.product?.id)) {
                    // Release the activation of a product this app does not know.
                    null -> {
                        // The result of releasing is ignored; the key is rejected either way.
                        release(clean, activated.id)
                        ActivationResult.UNKNOWN_PRODUCT
                    }
                    else -> {
                        // Replacing a key releases the previous key's activation.
                        if (current != null) release(current.key, current.instance)
                        // The old activation is released before the save, and the new license is
                        // saved even if that release fails.
                        val now = clock.epochMillis()
                        save(DodoLicense(clean, activated.id, plan, now, now))
                        ActivationResult.ACTIVATED
                    }
                }
            }
        }
    }

    override suspend fun deactivate(): Boolean {
        val stored = license() ?: return true
        // The record is cleared only after the release succeeds, so a network failure keeps the
        // license and returns false.
        return release(stored.key, stored.instance).also { if (it) save(null) }
    }

    /**
     * Each collector runs its own endless loop; the first tick comes after everyMs, and the flow
     * ends only when the collector is cancelled.
     */
    override fun updates(): Flow<Unit> =
        flow {
            while (true) {
                delay(everyMs)
                emit(Unit)
            }
        }

    /**
     * A network failure reports status 0, so it is never counted as released.
     */
    private suspend fun release(
        key: String,
        instance: String,
    ): Boolean =
        when (val answer = call("/licenses/deactivate", DeactivateRequest(key, instance)) { }) {
            is Answer.Ok -> true
            // An activation that is already gone or refused counts as released.
            is Answer.Failed -> answer.status == NOT_FOUND || answer.status == FORBIDDEN
        }

    /**
     * A record that fails to decode reads as no license, but it stays in storage until the next
     * save.
     */
    private suspend fun license(): DodoLicense? =
        memory.read(LICENSE_KEY)?.let { runCatching { json.decodeFromString<DodoLicense>(it) }.getOrNull() }

    /**
     * Writing null removes the record, and licensed follows the argument.
     */
    private suspend fun save(license: DodoLicense?) {
        memory.write(LICENSE_KEY, license?.let { json.encodeToString(it) })
        licensed = license != null
    }

    /** Posts [body] as JSON to the license API and reads a successful reply with [read]. */
    private suspend inline fun <reified B, T> call(
        path: String,
        body: B,
        read: (String) -> T,
    ): Answer<T> =
        try {
            val response =
                http.post("${config.api}$path") {
                    contentType(ContentType.Application.Json)
                    header("Accept", "application/json")
                    // The body is encoded with the shared Json instance rather than by the client,
                    // so the SerialName field names are used.
                    setBody(json.encodeToString(body))
                }
            val status = response.status.value
            if (response.status.isSuccess()) {
                // A success reply that read cannot parse becomes a failure that keeps its status,
                // for example Failed(200, OTHER), which activation maps to FAILED.
                runCatching { Answer.Ok(read(response.bodyAsText())) }.getOrElse { Answer.Failed(status, StoreFailure.OTHER) }
            } else {
                // A 4xx is an answer; a 429 or 5xx is treated like a network failure.
                Answer.Failed(status, if (status == TOO_MANY || status >= SERVER_ERROR) StoreFailure.NETWORK else StoreFailure.OTHER)
            }
        } catch (e: Throwable) {
            // Status 0 marks that no HTTP reply was received.
            Answer.Failed(status = 0, failure = StoreFailure.NETWORK)
        }

    private sealed interface Answer<out T> {
        class Ok<T>(val value: T) : Answer<T>

        /**
         * status is the HTTP code, or 0 when no reply arrived; failure is the category chosen by
         * call.
         */
        class Failed(val status: Int, val failure: StoreFailure) : Answer<Nothing> {
            /** What this failure says about activating a key. */
            val activation: ActivationResult
                get() = when {
                    status == NOT_FOUND -> ActivationResult.NOT_FOUND
                    // The key exists but is not active.
                    status == FORBIDDEN -> ActivationResult.INACTIVE
                    // The key's activation limit is reached.
                    status == UNPROCESSABLE -> ActivationResult.LIMIT
                    // For example, a 503 or a thrown exception gives NETWORK, while a 400 gives
                    // FAILED.
                    failure == StoreFailure.NETWORK -> ActivationResult.NETWORK
                    else -> ActivationResult.FAILED
                }
        }
    }

    @Serializable
    private data class ValidateRequest(
        @SerialName("license_key") val key: String,
        @SerialName("license_key_instance_id") val instance: String,
    )

    /**
     * A reply without the field counts as invalid.
     */
    @Serializable
    private data class ValidateResponse(val valid: Boolean = false)

    @Serializable
    private data class ActivateRequest(
        @SerialName("license_key") val key: String,
        val name: String,
    )

    /**
     * id is required, so a reply without it fails to decode and the activation fails.
     */
    @Serializable
    private data class ActivateResponse(
        val id: String,
        val product: ActivatedProduct? = null,
    )

    @Serializable
    private data class ActivatedProduct(
        @SerialName("product_id") val id: String? = null,
    )

    @Serializable
    private data class DeactivateRequest(
        @SerialName("license_key") val key: String,
        @SerialName("license_key_instance_id") val instance: String,
    )

    companion object {
        /**
         * Storage key under which the license record is kept as JSON.
         */
        const val LICENSE_KEY = "web.store.dodo.license"
        /**
         * Sent as the activation name on every activation.
         */
        const val DEVICE = "Aparte for Mac"

        /** Length of a key hint. */
        const val HINT_LENGTH = 4

        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the Int product is widened to Long only at
         * the final multiply.
         */
        const val VALID_MS = 24 * 60 * 60 * 1000L

        /**
         * 14 days, or 1,209,600,000 ms.
         */
        const val TRIAL_MS = 14 * 24 * 60 * 60 * 1000L
        /**
         * 6 hours, or 21,600,000 ms, the default interval between update ticks.
         */
        const val CHECK_MS = 6 * 60 * 60 * 1000L

        private const val FORBIDDEN = 403
        private const val NOT_FOUND = 404
        private const val UNPROCESSABLE = 422
        private const val TOO_MANY = 429
        private const val SERVER_ERROR = 500

        /** Replies may carry fields that are not read here. */
        private val json =
            Json {
                // The same instance also decodes stored license records, so extra fields in a
                // stored record do not make it unreadable.
                ignoreUnknownKeys = true
            }
    }
}
