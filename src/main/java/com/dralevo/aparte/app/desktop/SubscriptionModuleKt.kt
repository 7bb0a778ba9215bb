package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.flags.DistributionChannel
import com.dralevo.aparte.core.flags.FeatureFlag
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.sync.CloudIdentity
import com.dralevo.aparte.core.sync.mac.MacCloudIdentity
import com.dralevo.aparte.feature.meeting.MeetingExport
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.subscription.NoticePresenter
import com.dralevo.aparte.feature.subscription.PaywallEntry
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.feature.subscription.ReadOnlyPresenter
import com.dralevo.aparte.feature.subscription.StoreVoice
import com.dralevo.aparte.feature.subscription.SubscriptionSettingsPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionWatcher
import com.dralevo.aparte.licensing.EntitlementGate
import com.dralevo.aparte.licensing.FakeSituation
import com.dralevo.aparte.licensing.FakeStoreGate
import com.dralevo.aparte.licensing.ReviewPrompt
import com.dralevo.aparte.licensing.StoreKitGate
import com.dralevo.aparte.licensing.Subscriptions
import com.dralevo.aparte.licensing.mac.MacReview
import com.dralevo.aparte.licensing.mac.MacStore
import com.dralevo.aparte.licensing.web.DodoConfig
import com.dralevo.aparte.licensing.web.DodoStore
import com.dralevo.aparte.licensing.web.WebProviders
import com.dralevo.aparte.licensing.web.WebStore
import com.dralevo.aparte.licensing.web.WebStoreConfig

import kotlinx.coroutines.flow.map

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The desktop subscription / entitlement module.
 *
 * [SubscriptionChoice] decides the [SubscriptionMode]; this function registers the
 * matching [Subscriptions] binding and the presenters built on it:
 *
 * - [SubscriptionMode.FAKE] — [FakeStoreGate] with the situation chosen by [SubscriptionChoice].
 * - [SubscriptionMode.STORE] — [StoreKitGate] over [MacStore].
 * - [SubscriptionMode.WEB] — [StoreKitGate] over [WebProviders], combining the web store
 *   and the Dodo store, whichever are configured.
 * - [SubscriptionMode.NONE] — nothing is registered.
 */
fun subscriptionModule(
    // The defaults read the system properties; callers may pass explicit values.
    channel: DistributionChannel = DesktopFlags.channel(),
    dev: Boolean = System.getProperty("aparte.dev") == "true",
    fake: FakeSituation? = FakeSituation.of(System.getProperty("aparte.store.fake")),
    fakeData: Boolean = false,
    /** The raw `aparte.review` property, handed to [ReviewChoice.threshold]. */
    review: String? = System.getProperty("aparte.review"),
    web: WebStoreConfig = SubscriptionChoice.webConfig(),
    dodo: DodoConfig = SubscriptionChoice.dodoConfig(),
    identity: () -> CloudIdentity = { MacCloudIdentity() },
    beta: Boolean = false,
): Module = module(createdAtStart = false) {
    // A WEB choice is only possible when at least one of the two web stores is configured.
    val mode = SubscriptionChoice.of(channel, dev, fake, fakeData, web.ready || dodo.ready, beta)

    // The review prompt and its watcher are registered only when a threshold applies.
    ReviewChoice.threshold(mode, review)?.let { threshold ->
        single<ReviewPrompt> {
            ReviewPrompt(
                SettingsReviewMemory(get<SettingsStore>()),
                MacReview("Aparte"),
                threshold,
            )
        }
        // The watcher sees only the session state, mapped from each recording snapshot.
        single<ReviewWatcher> {
            ReviewWatcher(
                get<ReviewPrompt>(),
                get<RecordingSession>().snapshot.map { it.state },
                get<AppScope>().scope,
            )
        }
    }

    // In NONE mode this block returns early, so none of the bindings after it exist, but a review
    // prompt registered above still does.
    when (mode) {
        SubscriptionMode.FAKE -> single<Subscriptions> {
            FakeStoreGate(
                SubscriptionChoice.situation(fake),
                get<WallClock>(),
            )
        }

        SubscriptionMode.STORE -> single<Subscriptions> {
            StoreKitGate(MacStore(), get<AppScope>().scope, get<WallClock>())
        }

        SubscriptionMode.WEB -> {
            single<PurchaserIdentity> {
                // The identity factory runs only when PurchaserIdentity is first resolved, not
                // when the module is built.
                PurchaserIdentity(identity(), get<SettingsStore>())
            }
            single<Subscriptions> {
                val audit = getOrNull<AuditLog>() ?: AuditLog.Off
                // One HTTP client is shared by both stores; it falls back to AuditLog.Off when no
                // AuditLog is bound.
                val http = WebStore.client(audit)
                // Both stores persist through the same settings-backed memory.
                val memory = SettingsWebStoreMemory(get<SettingsStore>())
                // Either store may be unconfigured, in which case it is left out (null).
                val paddle = if (web.ready) {
                    // The purchaser is looked up on each call, so PurchaserIdentity is resolved
                    // only when a web checkout needs it.
                    WebStore(web, { get<PurchaserIdentity>().user() }, memory, get<WallClock>(), { WebCheckout.open(it) }, http = http)
                } else {
                    null
                }
                val dodoStore = if (dodo.ready) {
                    DodoStore(dodo, memory, get<WallClock>(), { WebCheckout.open(it) }, http)
                } else {
                    null
                }
                // The Dodo checkout is offered only while the DODO_CHECKOUT flag is enabled.
                val flags = getOrNull<FeatureFlags>()
                // StoreVoice.kind is updated through this callback whenever the store reports a
                // new kind.
                val store = WebProviders(paddle, dodoStore, { flags?.enabled(FeatureFlag.DODO_CHECKOUT) ?: false }, { StoreVoice.kind = it })
                // This seeds the kind right after construction, before any callback has fired.
                StoreVoice.kind = store.kind
                StoreKitGate(store, get<AppScope>().scope, get<WallClock>())
            }
        }

        // Without a subscription nothing else is registered.
        SubscriptionMode.NONE -> return@module
    }
    // The Subscriptions binding must also implement EntitlementGate, or resolving this fails with
    // a ClassCastException.
    single<EntitlementGate> { get<Subscriptions>() as EntitlementGate }
    single<PaywallPresenter> {
        PaywallPresenter(
            get<Subscriptions>(),
            get<AppScope>().ui,
            getOrNull<Analytics>() ?: NoOpAnalytics,
            { WebCheckout.accountSettings() },
            // Closing the first-use paywall completes the onboarding plans step.
            { entry, _ -> if (entry == PaywallEntry.FIRST_USE) get<OnboardingPresenter>().plansDone() },
        )
    }
    // Created at start so the link handler is installed right away.
    if (mode == SubscriptionMode.WEB && dodo.ready) {
        // This overrides the module's lazy default, so starting the container builds the
        // PaywallPresenter and Subscriptions too.
        single<LicenseLinks>(createdAtStart = true) {
            LicenseLinks(get<PaywallPresenter>()).also { it.install() }
        }
    }
    single<ReadOnlyPresenter> {
        // The paywall is resolved only when blocked access is hit, not when this presenter is
        // built.
        ReadOnlyPresenter(get<Subscriptions>(), get<AppScope>().ui) { get<PaywallPresenter>().open(PaywallEntry.BLOCKED) }
    }
    single<NoticePresenter> {
        NoticePresenter(get<Subscriptions>(), get<WallClock>(), {
            get<PaywallPresenter>().open(PaywallEntry.NOTICE)
        }, { get<MeetingExport>().open(it) })
    }
    single<SubscriptionSettingsPresenter> {
        SubscriptionSettingsPresenter(get<Subscriptions>(), get<AppScope>().ui, {
            get<PaywallPresenter>().open(PaywallEntry.SETTINGS)
        }, { get<MeetingExport>().open(it) }, getOrNull<Analytics>() ?: NoOpAnalytics)
    }
    // The last reported subscription status is persisted in the settings store.
    single<SubscriptionWatcher> {
        // The settings store is resolved once; both callbacks read and write the same key.
        val settings = get<SettingsStore>()
        SubscriptionWatcher(
            get<Subscriptions>(), getOrNull<Analytics>() ?: NoOpAnalytics, get<AppScope>().scope,
            { settings.get("analytics.subscription.status") },
            { settings.set("analytics.subscription.status", it) },
        )
    }
    // The read-only presenter also serves as the write-access port.
    single<WriteAccess> { get<ReadOnlyPresenter>() }
}

/**
 * Opens the paywall at [PaywallEntry.FIRST_USE] when there is a gate and a paywall and
 * the subscription is not active; returns whether it was opened.
 */
fun Subscriptions?.firstUsePlans(paywall: PaywallPresenter?): Boolean {
    // A null receiver means no subscription binding, so nothing is opened.
    val gate = this ?: return false
    // Status is read once; an active subscription, or no paywall, returns false without opening
    // anything.
    if (paywall == null || gate.status.value.active) return false
    paywall.open(PaywallEntry.FIRST_USE)
    return true
}
