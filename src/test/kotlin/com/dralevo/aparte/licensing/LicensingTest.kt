package com.dralevo.aparte.licensing

import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.licensing.web.DodoConfig
import com.dralevo.aparte.licensing.web.DodoStore
import com.dralevo.aparte.licensing.web.WebProviders
import com.dralevo.aparte.licensing.web.WebStore
import com.dralevo.aparte.licensing.web.WebStoreConfig
import com.dralevo.aparte.licensing.web.WebStoreMemory
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LicensingTest {
    private class Memory : WebStoreMemory, ReviewMemory {
        val values = mutableMapOf<String, String>()
        override suspend fun read(key: String) = values[key]
        override suspend fun write(key: String, value: String?) {
            if (value == null) values.remove(key) else values[key] = value
        }
    }

    private fun webGate(clock: TestClock, memory: Memory, handler: MockRequestHandler): StoreKitGate {
        val web = WebStore(WebStoreConfig("key", "link"), { "user-1" }, memory, clock, { true }, http = WebStore.client(AuditLog.Off, MockEngine(handler)))
        return StoreKitGate(WebProviders(web, null), testScope(), clock)
    }

    private val unpaid = """{"subscriber":{"entitlements":{},"subscriptions":{},"non_subscriptions":{}}}"""

    @Test
    fun `the review prompt asks once a moment reaches its threshold, then counts afresh`() = runBlocking {
        var asked = 0
        val prompt = ReviewPrompt(Memory(), { asked++ }, threshold = 3)
        assertFalse(prompt.record(ReviewMoment.NOTE))
        assertFalse(prompt.record(ReviewMoment.OPEN))
        assertFalse(prompt.record(ReviewMoment.OPEN))
        assertTrue(prompt.record(ReviewMoment.OPEN))
        assertEquals(1, asked)
        assertEquals(0, prompt.counts()[ReviewMoment.NOTE])
        assertFalse(prompt.record(ReviewMoment.OPEN))
        assertEquals(1, asked)
    }

    @Test
    fun `a licence key is sent to the licence server, which refuses, and the refusal is reported`() = runBlocking {
        val sent = mutableListOf<String>()
        val server = MockEngine { request ->
            sent += request.url.encodedPath + " " + (request.body as TextContent).text
            respondError(HttpStatusCode.NotFound)
        }
        val memory = Memory()
        val dodo = DodoStore(DodoConfig("m", "y", "l"), memory, TestClock(), { true }, HttpClient(server))
        val gate = StoreKitGate(WebProviders(null, dodo), testScope(), TestClock())

        assertEquals(ActivationResult.NOT_FOUND, gate.activate(" AB-12-CD-34 "))
        assertEquals(1, sent.size)
        assertTrue(sent.single().startsWith("/licenses/activate ") && "\"AB-12-CD-34\"" in sent.single(), sent.single())
        assertTrue(memory.values.isEmpty())
        assertFalse(gate.status.value.active)
    }

    @Test
    fun `the web store's billing server answering unpaid leaves the gate inactive`() = runBlocking {
        val gate = webGate(TestClock(), Memory()) { respond(unpaid) }
        gate.refresh()
        assertEquals(EntitlementState.INACTIVE, gate.state.value)
        assertTrue(gate.status.value.loaded)
        assertEquals(Access.NONE, gate.status.value.access)
    }

    @Test
    fun `a lifetime that a later read no longer shows is reported as revoked`() = runBlocking {
        val clock = TestClock()
        val lifetime = """{"subscriber":{"entitlements":{"pro":{"product_identifier":"${PlanId.LIFETIME.productId}","purchase_date":"2023-01-02T03:04:05Z"}}}}"""
        var body = lifetime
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
        assertEquals(clock.now, status.endedAt)
    }

    @Test
    fun `a failed read keeps the last known subscriber`() = runBlocking {
        val clock = TestClock()
        val expires = java.time.Instant.ofEpochMilli(clock.now + 20 * DAY).toString()
        var fail = false
        val gate = webGate(clock, Memory()) {
            if (fail) respondError(HttpStatusCode.BadGateway)
            else respond("""{"subscriber":{"subscriptions":{"${PlanId.MONTHLY.productId}":{"purchase_date":"2023-11-01T00:00:00Z","expires_date":"$expires"}}}}""")
        }
        gate.refresh()
        fail = true
        gate.refresh()
        assertEquals(Access.SUBSCRIBED, gate.status.value.access)
        assertEquals(PlanId.MONTHLY, gate.status.value.plan)
        assertTrue(gate.status.value.willRenew)
    }
}
