/*
 * Runs the Anthropic-client provider and the OpenAI-compatible provider against a local AI server
 * and expects the same four outcomes from each: a streamed answer with usage, a refused key, a
 * rate limit and an unreachable host. Every connection stores its API key in an in-memory secret
 * store under a ref named after the key itself. Each call's events are gathered into one list,
 * with a thrown LlmException turned into a Failed event, so every case can be checked through the
 * last event.
 */
package com.dralevo.aparte.ai.llm

import com.anthropic.client.okhttp.AnthropicOkHttpClient
import com.dralevo.aparte.ai.llm.anthropic.AnthropicProvider
import com.dralevo.aparte.ai.llm.openai.OpenAiCompatibleProvider
import com.dralevo.aparte.core.secrets.MemorySecretStore
import com.dralevo.aparte.core.secrets.SecretRef
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import localai.LocalAiServer

class ProvidersTest {
    private val secrets = MemorySecretStore()

    private val request = LlmRequest(
        model = "local-model",
        system = "Answer briefly.",
        messages = listOf(LlmMessage(Role.USER, listOf(ContentPart("The budget grew by ten percent")))),
        maxOutputTokens = 100,
    )

    private suspend fun connection(kind: ProviderKind, baseUrl: String, key: String): ProviderConnection {
        // The key serves as both the ref name and the secret value, so each distinct key gets its
        // own ref.
        secrets.put(SecretRef(key), key)
        return ProviderConnection(1, kind, "Local", baseUrl, Credential.ApiKey(SecretRef(key)))
    }

    /** The events of one call, with a failure the provider throws turned into its Failed event. */
    private suspend fun events(provider: LlmProvider, connection: ProviderConnection): List<LlmEvent> =
        runCatching { provider.stream(connection, request).toList() }
            .getOrElse { listOf(LlmEvent.Failed((it as LlmException).error)) }

    @Test
    fun `each provider streams the answer with its usage, and maps a refused key, a rate limit and a network failure`() = runBlocking {
        // Binding port 0 claims a free port, and closing it leaves nothing listening there. Calls
        // to it exercise the network-failure case.
        val closed = ServerSocket(0).use { it.localPort }
        // The server accepts only these four keys and allows one request per minute. Each provider
        // uses its first key for the successful call and its second for the rate-limit case.
        LocalAiServer(keys = setOf("a1", "a2", "o1", "o2"), perMinute = 1).use { server ->
            val anthropic = AnthropicProvider(secrets) { key, url ->
                AnthropicOkHttpClient.builder().apiKey(key).baseUrl(url!!).maxRetries(0).build()
            }
            // retryDelayMs = 0 here and maxRetries(0) on the Anthropic client keep each failure to
            // a single quick attempt.
            val openAi = OpenAiCompatibleProvider(secrets, retryDelayMs = 0)
            // Each case pairs a provider with the live server URL and the closed-port URL. The
            // OpenAI-compatible URLs add /v1.
            val cases = listOf(
                Triple(anthropic, "http://127.0.0.1:${server.port}", "http://127.0.0.1:$closed") to ("a1" to "a2"),
                Triple(openAi, "http://127.0.0.1:${server.port}/v1", "http://127.0.0.1:$closed/v1") to ("o1" to "o2"),
            )
            for ((setup, keys) in cases) {
                val (provider, base, down) = setup
                val events = events(provider, connection(provider.kind, base, keys.first))
                val done = assertIs<LlmEvent.Completed>(events.last())
                assertEquals("The budget grew by ten percent", events.filterIsInstance<LlmEvent.TextDelta>().joinToString("") { it.text })
                assertEquals("The budget grew by ten percent", done.content)
                assertEquals(6, done.usage.outputTokens)
                assertTrue(done.usage.inputTokens > 0)

                // "stolen" is not in the server's key set, so the call must fail with InvalidKey.
                assertIs<LlmError.InvalidKey>(assertIs<LlmEvent.Failed>(events(provider, connection(provider.kind, base, "stolen")).last()).error)
                val busy = connection(provider.kind, base, keys.second)
                // This first call uses up the key's one request for the minute, and its result is
                // ignored.
                events(provider, busy)
                assertIs<LlmError.RateLimited>(assertIs<LlmEvent.Failed>(events(provider, busy).last()).error)
                // The closed port refuses the connection, which must map to a Network error.
                assertIs<LlmError.Network>(assertIs<LlmEvent.Failed>(events(provider, connection(provider.kind, down, keys.first)).last()).error)
            }
        }
    }
}
