package com.dralevo.aparte.licensing.web

import com.dralevo.aparte.licensing.ActivationResult
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.ProductsResult
import com.dralevo.aparte.licensing.PurchaseOutcome
import com.dralevo.aparte.licensing.RestoreOutcome
import com.dralevo.aparte.licensing.StoreClient
import com.dralevo.aparte.licensing.StoreKind
import com.dralevo.aparte.licensing.StoreSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.merge

/**
 * Combines the Paddle and Dodo web stores behind one [StoreClient].
 *
 *  - checkout and purchase go through **Paddle**, unless Dodo is licensed or preferred;
 *  - snapshot and restore read **Paddle**, unless Dodo is licensed;
 *  - key activation and deactivation only exist on **Dodo**.
 */
internal class WebProviders(
    private val paddle: StoreClient?,
    private val dodo: DodoStore?,
    /** When true, purchases go through Dodo even before it holds a licence. */
    private val preferDodo: () -> Boolean = { false },
    /** Called with the current seller's kind after start, snapshot, activation and deactivation. */
    private val onKind: (StoreKind) -> Unit = {},
) : StoreClient {

    /** At least one of the two stores must be present. */
    init {
        require(paddle != null || dodo != null)
    }

    override val kind: StoreKind get() = seller().kind

    // Returns true whatever each store's own start returns; onKind runs only after both have
    // started.
    override suspend fun start(): Boolean {
        paddle?.start()
        dodo?.start()
        onKind(this.kind)
        return true
    }

    override suspend fun canPay(): Boolean = seller().canPay()

    override suspend fun products(): ProductsResult = seller().products()

    override suspend fun snapshot(): StoreSnapshot? =
        reader().snapshot().also { onKind(this.kind) }

    override suspend fun purchase(plan: PlanId, window: String): PurchaseOutcome =
        seller().purchase(plan, window)

    override suspend fun restore(): RestoreOutcome = reader().restore()

    // Activation can change Dodo's licence and therefore the seller, so the kind is reported
    // again. Without Dodo this is UNSUPPORTED.
    override suspend fun activate(key: String): ActivationResult =
        dodo?.activate(key)?.also { onKind(this.kind) } ?: ActivationResult.UNSUPPORTED

    // False when there is no Dodo store.
    override suspend fun deactivate(): Boolean =
        dodo?.deactivate()?.also { onKind(this.kind) } ?: false

    /** Updates from every present store, merged. */
    override fun updates(): Flow<Unit> =
        listOfNotNull(paddle?.updates(), dodo?.updates()).takeIf { it.isNotEmpty() }?.merge() ?: emptyFlow()

    private fun seller(): StoreClient = when {
        // The init check guarantees paddle is present whenever dodo is null.
        dodo == null -> paddle!!
        // A licensed Dodo takes new purchases even when Paddle is present.
        paddle == null || dodo.licensed || preferDodo() -> dodo
        else -> paddle
    }

    private fun reader(): StoreClient = when {
        dodo == null -> paddle!!
        // Unlike seller(), preferDodo is ignored: reads move to Dodo only once it holds a licence.
        paddle == null || dodo.licensed -> dodo
        else -> paddle
    }
}
