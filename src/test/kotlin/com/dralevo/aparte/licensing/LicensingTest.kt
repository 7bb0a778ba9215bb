/*
 * Tests the review prompt's counting and the web-store path through StoreKitGate. webGate wraps a
 * WebStore whose HTTP client runs on a Ktor MockEngine, so each test chooses the billing server's
 * reply to every request. The gate is then driven with refresh, and its state and status are read
 * back. Clocks and bodies are changed between refreshes to show a revoked lifetime and a failed
 * read.
 */
package com.dralevo.aparte.licensing

import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.licensing.web.WebProviders
import com.dralevo.aparte.licensing.web.WebStore
import com.dralevo.aparte.licensing.web.WebStoreConfig
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LicensingTest {
    private fun webGate(clock: TestClock, memory: Memory, handler: MockRequestHandler): StoreKitGate {
        // The store sees the fixed user "user-1", keeps its values in the given Memory, and sends
        // requests with audit logging off.
        val web = WebStore(WebStoreConfig("key", "link"), { "user-1" }, memory, clock, { true }, http = WebStore.client(AuditLog.Off, MockEngine(handler)))
        return StoreKitGate(WebProviders(web, null), testScope(), clock)
    }

    /**
     * A subscriber with no entitlements, subscriptions or non-subscriptions: a reply meaning
     * unpaid.
     */
    private val unpaid = """{"subscriber":{"entitlements":{},"subscriptions":{},"non_subscriptions":{}}}"""

    @Test
    fun `the review prompt asks once a moment reaches its threshold, then counts afresh`() = runBlocking {
        var asked = 0
        // With a threshold of 3, the third record of any one moment asks for a review.
        val prompt = ReviewPrompt(Memory(), { asked++ }, threshold = 3)
        assertFalse(prompt.record(ReviewMoment.NOTE))
        assertFalse(prompt.record(ReviewMoment.OPEN))
        assertFalse(prompt.record(ReviewMoment.OPEN))
        // The third OPEN reaches the threshold. The single NOTE before it stays below.
        assertTrue(prompt.record(ReviewMoment.OPEN))
        assertEquals(1, asked)
        // Asking resets the counts of every moment, including NOTE, which never asked.
        assertEquals(0, prompt.counts()[ReviewMoment.NOTE])
        // OPEN counts from zero again, so one more record does not ask.
        assertFalse(prompt.record(ReviewMoment.OPEN))
        assertEquals(1, asked)
    }

    @Test
    fun `the web store's billing server answering unpaid leaves the gate inactive`() = runBlocking {
        val gate = webGate(TestClock(), Memory()) { respond(unpaid) }
        gate.refresh()
        assertEquals(EntitlementState.INACTIVE, gate.state.value)
        // Loaded is set even though no plan was found, so an unpaid answer differs from no answer.
        assertTrue(gate.status.value.loaded)
        assertEquals(Access.NONE, gate.status.value.access)
    }

    @Test
    fun `a lifetime that a later read no longer shows is reported as revoked`() = runBlocking {
        val clock = TestClock()
        val lifetime = """{"subscriber":{"entitlements":{"pro":{"product_identifier":"${PlanId.LIFETIME.productId}","purchase_date":"2023-01-02T03:04:05Z"}}}}"""
        var body = lifetime
        // The handler reads body on every request, so changing it changes the next reply.
        val gate = webGate(clock, Memory()) { respond(body) }

        gate.refresh()
        assertEquals(Access.LIFETIME, gate.status.value.access)
        body = unpaid
        clock.now += DAY
        gate.refresh()
        val status = gate.status.value
        assertEquals(EntitlementState.INACTIVE, gate.state.value)
        assertTrue(status.revoked)
        assertEquals(PlanId.LIFETIME, status.lastPlan)
        // The plan is reported as ended at the time of the read that no longer showed it, one day
        // after the first.
        assertEquals(clock.now, status.endedAt)
    }

    @Test
    fun `a failed read keeps the last known subscriber`() = runBlocking {
        val clock = TestClock()
        // The expiry is twenty days ahead, written as an ISO-8601 instant.
        val expires = java.time.Instant.ofEpochMilli(clock.now + 20 * DAY).toString()
        var fail = false
        val gate = webGate(clock, Memory()) {
            if (fail) respondError(HttpStatusCode.BadGateway)
            else respond("""{"subscriber":{"subscriptions":{"${PlanId.MONTHLY.productId}":{"purchase_date":"2023-11-01T00:00:00Z","expires_date":"$expires"}}}}""")
        }
        gate.refresh()
        fail = true
        // This second read gets a 502. The gate keeps the monthly subscriber from the first read,
        // rather than dropping to no access.
        gate.refresh()
        assertEquals(Access.SUBSCRIBED, gate.status.value.access)
        assertEquals(PlanId.MONTHLY, gate.status.value.plan)
        assertTrue(gate.status.value.willRenew)
    }
}
