/*
 * Turns events into text lines for out, preceding an event with a context line only when the
 * context differs from the last one written.
 */
package com.dralevo.aparte.core.analytics

/** Writes analytics as text lines, printing the context again whenever it changes. */
class LogAnalyticsSink(
    private val out: (String) -> Unit = { println(it) },
) : AnalyticsSink {
    // Null before the first send, so the first event always gets a context line.
    private var printed: AnalyticsContext? = null

    override fun send(event: AnalyticsEvent, context: AnalyticsContext) {
        if (context != printed) {
            printed = context
            out(line(CONTEXT, context.properties))
        }
        out(line(event.name, event.properties))
    }

    companion object {
        const val PREFIX = "[analytics]"
        const val CONTEXT = "context"

        fun line(name: String, properties: Map<String, AnalyticsValue>): String =
            (listOf(PREFIX, name) + properties.map { (key, value) -> "$key=${value.text}" })
                .joinToString(" ")
    }
}
