/*
 * Exercises the subscription layer with StoreKitGate over three kinds of store: a MacStore without
 * a bridge, which can never pay; a MacStore over a TestBridge whose JSON replies the test swaps;
 * and web providers over an HTTP MockEngine. The presenters built on the gate are checked as well:
 * read-only, paywall, notices and subscription settings. Tests move the TestClock, replace the
 * bridge's status string, then call refresh so the gate re-reads the store and publishes a new
 * status and entitlement state. Waits go through awaitFor, so a state that never arrives fails at
 * its timeout instead of hanging. One test checks the Koin wiring of the gate.
 */
package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.app.desktop.AppScope
import com.dralevo.aparte.app.desktop.sharedModules
import com.dralevo.aparte.app.desktop.subscriptionModule
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.licensing.Access
import com.dralevo.aparte.licensing.DAY
import com.dralevo.aparte.licensing.EntitlementGate
import com.dralevo.aparte.licensing.EntitlementState
import com.dralevo.aparte.licensing.Memory
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.StoreKitGate
import com.dralevo.aparte.licensing.StoreStatus
import com.dralevo.aparte.licensing.Subscriptions
import com.dralevo.aparte.licensing.TestBridge
import com.dralevo.aparte.licensing.TestClock
import com.dralevo.aparte.licensing.awaitFor
import com.dralevo.aparte.licensing.mac.MacStore
import com.dralevo.aparte.licensing.statusJson
import com.dralevo.aparte.licensing.testScope
import com.dralevo.aparte.licensing.txn
import com.dralevo.aparte.licensing.web.DodoConfig
import com.dralevo.aparte.licensing.web.DodoStore
import com.dralevo.aparte.licensing.web.WebProviders
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class SubscriptionTest {
    /**
     * Gates and presenters launch their work in this scope. It is cancelled after each test so
     * nothing keeps running into the next one.
     */
    private val scope = testScope()
    private val clock = TestClock()

    @AfterTest
    fun stop() = scope.cancel()

    /**
     * Builds the renewal object of a status reply. A grace time adds both the grace end and
     * "retry":true. For example, renewal(MONTHLY, "GRACE", grace = 5) ends in
     * "willAutoRenew":true,"grace":5,"retry":true}.
     */
    private fun renewal(plan: PlanId, state: String, renews: Boolean = true, grace: Long? = null) =
        """{"product":"${plan.productId}","state":"$state","willAutoRenew":$renews""" +
            (grace?.let { ""","grace":$it,"retry":true""" } ?: "") + "}"

    @Test
    fun `with the store answering unpaid, the gate turns inactive after its retries and writes are refused`() = runBlocking {
        // The program's own store over StoreKit, which this machine lacks.
        val gate = StoreKitGate(MacStore(), scope, clock, retryMs = listOf(5L, 5L, 5L))
        // The read-only presenter follows the gate's state, and here its callback does nothing.
        val readOnly = ReadOnlyPresenter(gate, scope) {}
        // The gate must be started before anything waits on its state. Without start, the INACTIVE
        // state below would never arrive.
        gate.start()
        // The short retries keep this wait to milliseconds, well within the five-second limit of
        // awaitFor.
        gate.state.awaitFor { it == EntitlementState.INACTIVE }
        readOnly.writable.awaitFor { !it }

        // Each refused write is recorded as the blocked action, so the last refusal replaces the
        // one before.
        assertFalse(readOnly.allows(WriteAction.RECORD))
        assertEquals(WriteAction.RECORD, readOnly.state.value.blocked)
        assertFalse(readOnly.allows(WriteAction.AI))
        assertEquals(WriteAction.AI, readOnly.state.value.blocked)
        assertTrue(readOnly.state.value.readOnly)
        // The reason here is NEVER, whereas the expired-plan test below ends with ENDED. So the
        // reason separates a store that never reported any plan from one whose plan ran out.
        assertEquals(ReadOnlyReason.NEVER, readOnly.state.value.reason)
    }

    @Test
    fun `the start's modules gate writes on the store, over the shared always-active defaults`() {
        // As the start joins them: the shared modules first, then the subscription module with its defaults.
        val koin = koinApplication {
            // Modules are joined in the same order the app's start uses: the shared modules, then
            // a module giving an AppScope and this test's clock, then the subscription module.
            modules(sharedModules + module { single { AppScope(main = Dispatchers.Default) }; single<WallClock> { clock } } + subscriptionModule())
        }.koin
        // The same StoreKitGate instance must answer both as Subscriptions and as EntitlementGate.
        val gate = assertIs<StoreKitGate>(koin.get<Subscriptions>())
        assertEquals<EntitlementGate>(gate, koin.get<EntitlementGate>())
        assertIs<ReadOnlyPresenter>(koin.get<WriteAccess>())
        // The AppScope's coroutine scopes are cancelled before Koin is closed, so nothing started
        // during resolution is left running.
        koin.get<AppScope>().run { scope.cancel(); ui.cancel() }
        koin.close()
    }

    @Test
    fun `the paywall lists the plans, and buying or restoring with no payments possible shows that state`() = runBlocking {
        // A product on the bridge's wire. The amount is the price without its first character, so
        // "$4.99" becomes "4.99". Only plans with a billing unit get a period, so the lifetime
        // product has none.
        fun product(plan: PlanId, price: String, unit: String?) =
            """{"id":"${plan.productId}","name":"${plan.name}","price":"$price","amount":"${price.drop(1)}","currency":"USD"""" +
                (unit?.let { ""","period":{"unit":"$it","value":1}""" } ?: "") + "}"
        // The status reply carries no entitlements, so the gate sees an unpaid store that can
        // still list products.
        val bridge = TestBridge(statusJson(clock.now)).apply {
            products = """{"products":[${product(PlanId.LIFETIME, "$99.99", null)},${product(PlanId.MONTHLY, "$4.99", "MONTH")},${product(PlanId.YEARLY, "$39.99", "YEAR")}]}"""
            // Every purchase on this bridge fails with NOT_ALLOWED.
            purchase = """{"outcome":"FAILED","failure":"NOT_ALLOWED"}"""
        }
        val paywall = PaywallPresenter(StoreKitGate(MacStore(bridge), scope, clock), scope)
        paywall.open(PaywallEntry.MENU)
        val ready = paywall.state.awaitFor { it.phase == PaywallPhase.READY }
        val cards = PaywallCopy.texts(ready, clock.now, TimeZone.UTC).cards
        // The bridge lists lifetime, monthly and yearly, but the cards come out yearly, monthly,
        // lifetime, with yearly preselected.
        assertEquals(listOf(PlanId.YEARLY, PlanId.MONTHLY, PlanId.LIFETIME), cards.map { it.plan })
        assertEquals(PlanId.YEARLY, cards.single { it.selected }.plan)
        paywall.buy("window")
        // A NOT_ALLOWED failure puts the paywall in its no-payments phase, not an error phase.
        paywall.state.awaitFor { it.phase == PaywallPhase.NO_PAYMENTS }

        // Without StoreKit no payment is possible at all.
        val unpaid = PaywallPresenter(StoreKitGate(MacStore(), scope, clock), scope)
        unpaid.open(PaywallEntry.BLOCKED)
        unpaid.state.awaitFor { it.phase == PaywallPhase.NO_PAYMENTS }
        unpaid.restore()
        // The restoring flag must first go back to false before the note is read. The note then
        // reports that restore failed.
        assertEquals(PaywallNote.RESTORE_FAILED, unpaid.state.awaitFor { !it.restoring }.note)
    }

    @Test
    fun `a paid store keeps access through tolerance and grace, and an expired plan turns read-only`() = runBlocking {
        val start = clock.now
        // A monthly period running from ten days before the start to twenty days after it.
        val period = txn(PlanId.MONTHLY, start - 10 * DAY, start + 20 * DAY)
        val bridge = TestBridge(statusJson(start, listOf(period), renewal = renewal(PlanId.MONTHLY, "SUBSCRIBED")))
        val gate = StoreKitGate(MacStore(bridge), scope, clock)
        val readOnly = ReadOnlyPresenter(gate, scope) {}
        // Refreshes and then reads the gate's status, so every check below sees the bridge reply
        // just set.
        suspend fun status(): StoreStatus { gate.refresh(); return gate.status.value }

        assertEquals(Access.SUBSCRIBED, status().access)
        assertEquals(start + 20 * DAY, gate.status.value.endsAt)

        // A day past the end and the store unsure: the tolerance window holds access.
        clock.now = start + 21 * DAY
        // On day 21, one day past the period's end, the store reports a network failure, and the
        // gate reports the status as tolerated.
        bridge.status = statusJson(clock.now, latest = listOf(period), failure = "NETWORK")
        assertTrue(status().tolerated)

        // Renewal failed and the store grants grace: still paid, flagged for billing.
        clock.now = start + 25 * DAY
        // On day 25, the renewal is in grace until day 30 with billing retry on.
        bridge.status = statusJson(clock.now, latest = listOf(period), renewal = renewal(PlanId.MONTHLY, "GRACE", grace = clock.now + 5 * DAY))
        assertTrue(status().let { it.inGrace && it.billingRetry })
        // Grace still counts as active entitlement, not read-only.
        assertEquals(EntitlementState.ACTIVE, gate.state.value)

        // Past the grace, the plan expired: read-only.
        clock.now = start + 31 * DAY
        // On day 31, after the grace has ended, the renewal is expired and will not renew.
        bridge.status = statusJson(clock.now, latest = listOf(period), renewal = renewal(PlanId.MONTHLY, "EXPIRED", renews = false))
        assertEquals(Access.NONE, status().access)
        // The presenter follows the gate asynchronously, so its writable flag is awaited rather
        // than read.
        readOnly.writable.awaitFor { !it }
        assertEquals(ReadOnlyReason.ENDED, readOnly.state.value.reason)
        assertFalse(readOnly.allows(WriteAction.EDIT))
    }

    @Test
    fun `the notices for trial ending, billing trouble and lifetime with a subscription appear when their conditions hold`() = runBlocking {
        val now = clock.now
        val bridge = TestBridge()
        val gate = StoreKitGate(MacStore(bridge), scope, clock)
        val opened = mutableListOf<String>()
        // The two callbacks record what the notices open: "plans" for the plans page, and any
        // other string for the link it is given.
        val notices = NoticePresenter(gate, clock, { opened += "plans" }, { opened += it })
        // Sets the status reply, refreshes the gate, then asks for the notice to show. Each check
        // therefore sees exactly one store reply.
        suspend fun noticeFor(status: String): SubscriptionNotice? {
            bridge.status = status
            gate.refresh()
            return notices.current()
        }

        // An introductory yearly trial, from nine days before now to five days after, that will
        // not auto-renew.
        val trial = txn(PlanId.YEARLY, now - 9 * DAY, now + 5 * DAY, intro = true)
        // With five days left there is no notice. Three days later, with two days left, the
        // trial-ending notice appears.
        assertNull(noticeFor(statusJson(now, listOf(trial), renewal = renewal(PlanId.YEARLY, "SUBSCRIBED", renews = false))))
        clock.now = now + 3 * DAY
        assertEquals(SubscriptionNotice.TRIAL_ENDING, noticeFor(statusJson(clock.now, listOf(trial), renewal = renewal(PlanId.YEARLY, "SUBSCRIBED", renews = false))))
        // Acting on the trial notice opens the plans page, the first entry in the final assertion.
        notices.act(SubscriptionNotice.TRIAL_ENDING)

        // A monthly plan that ended one day after the start. At clock now, three days on, it is in
        // grace until six days later.
        val monthly = txn(PlanId.MONTHLY, now - 40 * DAY, now + 1 * DAY)
        assertEquals(
            SubscriptionNotice.BILLING,
            noticeFor(statusJson(clock.now, latest = listOf(monthly), renewal = renewal(PlanId.MONTHLY, "GRACE", grace = clock.now + 6 * DAY))),
        )
        notices.dismiss(SubscriptionNotice.BILLING)
        // After being dismissed, the billing notice no longer shows, even though the status reply
        // is unchanged.
        assertNull(notices.current())

        // A lifetime purchase with no expiry, alongside an active monthly subscription.
        val both = listOf(txn(PlanId.LIFETIME, now - 100 * DAY), txn(PlanId.MONTHLY, now, now + 30 * DAY))
        assertEquals(SubscriptionNotice.LIFETIME_AND_SUBSCRIPTION, noticeFor(statusJson(clock.now, both, renewal = renewal(PlanId.MONTHLY, "SUBSCRIBED"))))
        notices.act(SubscriptionNotice.LIFETIME_AND_SUBSCRIPTION)
        // Acting on the lifetime notice opens the store's manage link, built from the current
        // status, after "plans".
        assertEquals(listOf("plans", StoreLinks.manage(gate.status.value)), opened)
    }

    @Test
    fun `a licence key goes to the licence server, which refuses, and the refusal is reported`() = runBlocking {
        val sent = mutableListOf<String>()
        // Records each request's path and body, then answers 404 to all of them.
        val server = MockEngine { request ->
            sent += request.url.encodedPath + " " + (request.body as TextContent).text
            respondError(HttpStatusCode.NotFound)
        }
        val memory = Memory()
        // The licence-key store gets its own Memory, so the end of the test can see that nothing
        // was saved.
        val dodo = DodoStore(DodoConfig("m", "y", "l"), memory, clock, { true }, HttpClient(server))
        val settings = SubscriptionSettingsPresenter(StoreKitGate(WebProviders(null, dodo), scope, clock), scope, {}, {})
        // The key carries surrounding spaces. The request body must hold it trimmed, inside
        // quotes.
        settings.editKey(" AB-12-CD-34 ")
        settings.activate()

        // The server's 404 is reported as KEY_NOT_FOUND once activation has finished.
        assertEquals(SettingsNote.KEY_NOT_FOUND, settings.state.awaitFor { !it.activating }.note)
        assertTrue(sent.single().startsWith("/licenses/activate ") && "\"AB-12-CD-34\"" in sent.single(), sent.single())
        // A refused key leaves nothing stored.
        assertTrue(memory.values.isEmpty())
    }
}
