package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.llm.AppleIntelligenceProvider
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.OnDeviceModel
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.skills.OnDeviceSetup
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.SettingsStore

/**
 * One shared decision: does this machine have a supported on-device model? Everything that asks
 * reads the SAME detected provider.
 */
class OnDeviceAi(
    // Detected once; null when no supported on-device model was found.
    val provider: AppleIntelligenceProvider?,
) {
    /**
     * Hand the detected provider's availability and the registered provider to [OnDeviceSetup.ensure].
     * Does nothing when no provider was detected or none is registered.
     */
    suspend fun ensure(
        providers: Map<ProviderKind, LlmProvider>,
        connections: ConnectionRepository,
        settings: SettingsStore,
        clock: WallClock,
    ) {
        // Without a detected model there is nothing to set up.
        val apple = provider ?: return
        // A detected model with no registered provider is skipped as well.
        val registered = providers[ProviderKind.APPLE_INTELLIGENCE] ?: return
        // Availability is read again here, so it may differ from the value accepted in detect.
        OnDeviceSetup.ensure(apple.availability(), registered, connections, settings, clock)
    }

    companion object {
        /**
         * Detect the model. [model] is called right away; a failure, or an availability that
         * [OnDeviceSetup.supported] rejects, leaves no provider.
         */
        fun detect(model: () -> OnDeviceModel?): OnDeviceAi {
            // runCatching catches any Throwable from model, so a failing probe yields no provider
            // instead of throwing.
            val detected = runCatching(model).getOrNull()
                ?.let { AppleIntelligenceProvider(it) }
                ?.takeIf { OnDeviceSetup.supported(it.availability()) }
            return OnDeviceAi(detected)
        }
    }
}
