package com.dralevo.aparte.core.analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch

/**
 * Consent-gated [Analytics] facade.
 *
 * - On construction, [AnalyticsPreferences.allowByDefault] commits the default consent, after which the
 *   consent state is followed via [AnalyticsPreferences.observe].
 * - Events tracked before the first consent state arrives are buffered (bounded, [EARLY_LIMIT]) and
 *   flushed once it does; events past the limit are dropped.
 * - An event reaches the sinks only while the user allows analytics and an install id exists.
 */
class ConsentedAnalytics(
    preferences: AnalyticsPreferences,
    scope: CoroutineScope,
    private val sinks: List<AnalyticsSink>,
    private val context: (installId: String) -> AnalyticsContext,
    /** Fresh throwaway id for one-off events like an onboarding decline. */
    private val oneOffId: () -> String = AnalyticsPreferences.Companion::randomId,
) : Analytics {

    private val consent = MutableStateFlow(AnalyticsConsent())

    // Bounded pre-consent buffer. Becomes null once the first consent state arrives; from then on
    // events are sent directly.
    private val early = MutableStateFlow<List<AnalyticsEvent>?>(emptyList())

    init {
        scope.launch {
            preferences.allowByDefault() // commits the default consent before observing it
            preferences.observe().collect { state ->
                consent.value = state
                // Runs after consent.value is set, so flushed events see the new state. Only the
                // first state finds a list; later states get null back and flush nothing.
                early.getAndUpdate { null }?.forEach { send(it) }
            }
        }
    }

    override fun track(event: AnalyticsEvent) {
        // Events are dropped outright, not buffered.
        if (sinks.isEmpty()) return // no sinks wired: nothing to do
        while (true) {
            val queued = early.value ?: return send(event)
            if (queued.size >= EARLY_LIMIT) return
            // Fails if another track appended or the buffer was flushed meanwhile; retrying
            // rereads early so the event is neither lost nor added to a discarded list.
            if (early.compareAndSet(queued, queued + event)) return
        }
    }

    private fun send(event: AnalyticsEvent) {
        val state = consent.value
        val installId = state.installId ?: return
        val allowed = installId.takeIf { state.allowed }
        // No context is built and nothing is sent while analytics is disallowed.
        val ctx = allowed?.let(context) ?: return
        sinks.forEach { it.send(event, ctx) }
    }

    /** One-off decline event, sent under a fresh throwaway id since a decliner has no install id. */
    fun declined(screen: ScreenId) {
        if (sinks.isEmpty()) return
        val attached = context(oneOffId())
        val event = AnalyticsEvent.AnalyticsDeclined(screen)
        sinks.forEach { it.send(event, attached) }
    }

    companion object {
        const val EARLY_LIMIT = 50
    }
}
