/*
 * Events passed to send go into a bounded channel, and a coroutine started in init on the given
 * scope drains that channel in windows. Each window is grouped by context, cut into chunks of at
 * most MAX_EVENTS, and posted as JSON that body builds. The session id is fixed once at
 * construction and shared by every request. The validate flag switches requests to the debug
 * endpoint and logs what it reports back.
 */
package com.dralevo.aparte.core.firebase

import com.dralevo.aparte.core.analytics.AnalyticsContext
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.AnalyticsSink
import com.dralevo.aparte.core.analytics.AnalyticsValue
import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.common.WallClock
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Firebase Analytics, spoken directly over Google's Measurement Protocol.
 *
 * `client_id` is the install id. Every event carries the session id, the
 * engagement time and the channel as params.
 *
 * Events are collected for [windowMs] and then sent in batches. Send failures
 * are reported through [log] and never thrown.
 */
class MeasurementProtocolSink(
    private val config: FirebaseConfig,
    scope: CoroutineScope,
    private val http: HttpClient,
    private val validate: Boolean = false,
    private val debugMode: Boolean = false,
    private val log: (String) -> Unit = {},
    clock: WallClock = SystemWallClock,
    private val windowMs: Long = WINDOW_MS,
) : AnalyticsSink {

    // Whole seconds since the epoch at construction, so every event from one instance carries the
    // same session_id; for example, 1_700_000_123_456 ms becomes 1_700_000_123.
    private val session = clock.epochMillis() / 1000

    // Bounded, and drops the oldest, so sending never suspends the caller.
    private val queue = Channel<Pair<AnalyticsEvent, AnalyticsContext>>(
        capacity = QUEUE,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    // receive suspends until something is queued, so an idle sink makes no requests. Posts run one
    // after another inside this loop, so events sent meanwhile wait in the channel. For example,
    // 60 events under one context become posts of 25, 25 and 10.
    init {
        scope.launch {
            while (isActive) {
                val first = queue.receive()
                delay(windowMs)
                val batch = mutableListOf(first).apply {
                    // tryReceive fails on an empty channel, getOrNull turns that into null and
                    // break ends the drain, so the batch holds the first event plus everything
                    // buffered at this moment.
                    while (true) add(queue.tryReceive().getOrNull() ?: break)
                }
                // One request per identity, and at most [MAX_EVENTS] events a
                // request.
                batch.groupBy({ it.second }, { it.first }).forEach { (context, events) ->
                    events.chunked(MAX_EVENTS).forEach { post(context, it) }
                }
            }
        }
    }

    override fun send(event: AnalyticsEvent, context: AnalyticsContext) {
        // trySend never suspends, and with DROP_OLDEST a full buffer evicts the oldest pair rather
        // than refusing this one; the result is ignored.
        queue.trySend(event to context)
    }

    /** The request body for [events] sent under [context]. */
    fun body(context: AnalyticsContext, events: List<AnalyticsEvent>): JsonObject =
        buildJsonObject {
            // The install_id property is filtered out below, so the install id is not sent a
            // second time as a user property.
            put("client_id", context.installId)
            putJsonObject("user_properties") {
                // User property values are cut to USER_VALUE (36) characters.
                context.properties
                    .filterKeys { it != "install_id" }
                    .forEach { (name, value) ->
                        putJsonObject(name) { put("value", value.text.take(USER_VALUE)) }
                    }
            }
            putJsonArray("events") {
                events.forEach { event ->
                    add(buildJsonObject {
                        put("name", event.name)
                        putJsonObject("params") {
                            // Event properties are written first, so any of them named channel,
                            // session_id or engagement_time_msec is replaced by the values put
                            // after it.
                            event.properties.forEach { (key, value) -> put(key, value.primitive()) }
                            put("channel", context.channel.id)
                            put(SESSION_ID, session)
                            put(ENGAGEMENT, ENGAGEMENT_MS)
                            // debug_mode appears only when debugMode is set.
                            if (debugMode) put(DEBUG_MODE, 1)
                            // An event with no items gets no items array at all.
                            if (event.items.isNotEmpty()) {
                                putJsonArray(ITEMS) {
                                    event.items.forEach { item ->
                                        add(buildJsonObject {
                                            item.properties.forEach { (key, value) ->
                                                put(key, value.primitive())
                                            }
                                        })
                                    }
                                }
                            }
                        }
                    })
                }
            }
        }

    private suspend fun post(context: AnalyticsContext, events: List<AnalyticsEvent>) {
        try {
            // Both endpoints take the same query parameters and body.
            val endpoint = if (validate) DEBUG_URL else URL
            val response = http.post(endpoint) {
                // The measurement id and secret travel as query parameters, not in the body.
                parameter("measurement_id", config.measurementId)
                parameter("api_secret", config.apiSecret)
                setBody(TextContent(body(context, events).toString(), ContentType.Application.Json))
            }
            // The body is read whatever the status, so it can be logged in either branch.
            val result = response.bodyAsText()
            // A failing status logs the code and up to 200 characters of the body. Under validate,
            // a success logs the reply with whitespace collapsed, up to 400 characters. Ordinary
            // successes log nothing.
            when {
                !response.status.isSuccess() ->
                    log("$PREFIX ${response.status.value} ${result.take(200)}")
                validate ->
                    log("$PREFIX ${events.size} event(s) checked ${result.replace(Regex("\\s+"), " ").take(400)}")
            }
        } catch (error: CancellationException) {
            // Rethrowing lets cancelling the scope stop the loop instead of being logged as a send
            // failure.
            throw error
        } catch (error: Exception) {
            // Failures are only logged.
            log("$PREFIX ${error::class.simpleName}: ${error.message}")
        }
    }

    // Integer and Decimal stay JSON numbers; any other value is sent as its text cut to
    // PARAM_VALUE (100) characters.
    private fun AnalyticsValue.primitive(): JsonPrimitive = when (this) {
        is AnalyticsValue.Integer -> JsonPrimitive(value)
        is AnalyticsValue.Decimal -> JsonPrimitive(value)
        else -> JsonPrimitive(text.take(PARAM_VALUE))
    }

    companion object {
        const val URL = "https://www.google-analytics.com/mp/collect"
        const val DEBUG_URL = "https://www.google-analytics.com/debug/mp/collect"

        const val SESSION_ID = "session_id"
        const val ENGAGEMENT = "engagement_time_msec"
        /**
         * The same engagement time is attached to every event, whatever actually happened.
         */
        const val ENGAGEMENT_MS = 100
        const val ITEMS = "items"
        const val DEBUG_MODE = "debug_mode"

        /** Most events sent in one request. */
        const val MAX_EVENTS = 25

        /**
         * Default batching window of five seconds.
         */
        const val WINDOW_MS = 5_000L

        /**
         * Channel capacity, so at most this many events wait between drains.
         */
        private const val QUEUE = 500
        private const val PARAM_VALUE = 100
        private const val USER_VALUE = 36
        private const val PREFIX = "[firebase]"
    }
}
