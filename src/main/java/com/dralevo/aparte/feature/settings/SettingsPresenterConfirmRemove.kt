package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.OnDeviceSetup
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.storage.StoredConnection

private suspend fun SettingsPresenter.confirmRemove(connection: StoredConnection) {
        // A blank ref means no secret was stored, so there is nothing to delete.
        if (connection.secretRef.isNotBlank()) {
            secrets.delete(SecretRef(connection.secretRef))
        }
        // Clears every model choice pointing at this connection, so no setting keeps a removed id.
        for (key in keys) {
            val choice = ModelChoice.parse(settings.get(key))
            if (choice != null && choice.connectionId == connection.id) settings.set(key, null)
        }
        connections.remove(connection.id)
        OnDeviceSetup.removed(connection, settings)
        // No consented connection left → turn Names AI off.
        if (connections.connections().none { it.consentAtEpochMs != null }) {
            settings.set("names.ai", "false")
        }
    }
