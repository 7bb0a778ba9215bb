package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.Credential
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.OnDeviceAvailability
import com.dralevo.aparte.ai.llm.ProviderConnection
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.NewConnection
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.StoredConnection
import com.dralevo.aparte.core.storage.StoredModel

/**
 * The connection to the on-device model: made by the user, or on its own once the model is ready,
 * unless the user removed it.
 */
object OnDeviceSetup {
    private val KIND = ProviderKind.APPLE_INTELLIGENCE
    private const val REMOVED = "ondevice.removed"

    /** Whether this machine can run the on-device model, now or once it is turned on or downloaded. */
    fun supported(availability: OnDeviceAvailability): Boolean = availability == OnDeviceAvailability.AVAILABLE ||
        availability == OnDeviceAvailability.NOT_ENABLED || availability == OnDeviceAvailability.MODEL_NOT_READY

    /** Connects the model as soon as it is available, unless the user removed its connection. */
    suspend fun ensure(
        availability: OnDeviceAvailability,
        provider: LlmProvider,
        connections: ConnectionRepository,
        settings: SettingsStore,
        clock: WallClock,
    ) {
        if (availability != OnDeviceAvailability.AVAILABLE || settings.get(REMOVED) != null) return
        if (connections.connections().any { it.kind == KIND.name }) return
        connect(provider, connections, settings, clock)
    }

    /**
     * Adds the connection with the models [provider] lists, consented now; throws the provider's
     * [com.dralevo.aparte.ai.llm.LlmException] when the model can't answer.
     */
    suspend fun connect(
        provider: LlmProvider,
        connections: ConnectionRepository,
        settings: SettingsStore,
        clock: WallClock,
    ): StoredConnection {
        val models = provider.models(ProviderConnection(0, KIND, KIND.label, null, Credential.None))
        connections.connections().firstOrNull { it.kind == KIND.name }?.let { return it }
        val now = clock.epochMillis()
        settings.set(REMOVED, null)
        return connections.add(
            NewConnection(
                KIND.name, KIND.label, null, "",
                models.map { StoredModel(it.id, it.displayName, it.contextTokens) }, models.firstOrNull()?.id, now, now,
            ),
        )
    }

    /** Remembers that the user removed the on-device connection, so it is not made again on its own. */
    suspend fun removed(connection: StoredConnection, settings: SettingsStore) {
        if (connection.kind == KIND.name) settings.set(REMOVED, "true")
    }
}
