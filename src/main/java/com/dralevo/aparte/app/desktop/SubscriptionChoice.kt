package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.flags.DistributionChannel
import com.dralevo.aparte.licensing.FakeSituation
import com.dralevo.aparte.licensing.web.DodoConfig
import com.dralevo.aparte.licensing.web.WebStoreConfig

/**
 * Decides which subscription mode the app assembles. Pure and injectable.
 *
 * * **dev**: a [fake] situation simulates the subscription; without it, NO subscription.
 * * **STORE channel**: the system store, or the fake when [fakeData] is set.
 * * **other channels**: no subscription in [beta]; the web store only when [web] is on and
 * [fakeData] is off.
 *
 * [situation] only varies the product test situation: if `null` it simulates yearly.
 */
object SubscriptionChoice {
    /**
     * The first matching branch wins, so order matters. In dev the channel is ignored, and on
     * STORE the web and beta flags are ignored.
     */
    fun of(
        channel: DistributionChannel,
        dev: Boolean,
        fake: FakeSituation?,
        fakeData: Boolean = false,
        web: Boolean = false,
        beta: Boolean = false,
    ): SubscriptionMode = when {
        // In dev, fakeData, web and beta have no effect.
        dev -> if (fake != null) SubscriptionMode.FAKE else SubscriptionMode.NONE
        fakeData && channel == DistributionChannel.STORE -> SubscriptionMode.FAKE
        channel == DistributionChannel.STORE -> SubscriptionMode.STORE
        // Beta blocks the web store before any other branch.
        beta -> SubscriptionMode.NONE
        // Reached only off STORE and outside beta. With fakeData set here the result is NONE, not
        // FAKE.
        web && !fakeData -> SubscriptionMode.WEB
        else -> SubscriptionMode.NONE
    }

    /** Production config of the web store: not set up in this build (no key, no link), so never ready. */
    fun webConfig(): WebStoreConfig = WebStoreConfig(
        apiKey = "",
        webLink = "",
    )

    /** Config of the Dodo store: empty ids, test mode on, and the activation page as return address. */
    fun dodoConfig(): DodoConfig = DodoConfig(
        monthly = "",
        yearly = "",
        lifetime = "",
        live = false,
        returnUrl = "https://app.example/activate",
    )

    /**
     * A null situation is treated as YEARLY.
     */
    fun situation(fake: FakeSituation?): FakeSituation = fake ?: FakeSituation.YEARLY
}
