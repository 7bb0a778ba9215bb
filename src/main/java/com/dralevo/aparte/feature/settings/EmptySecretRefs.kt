package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.secrets.SecretRef

/** Secret enumeration that always yields an empty list. */
internal object EmptySecretRefs {
    /**
     * Never suspends; every call returns an empty list, never null.
     */
    suspend fun load(): List<SecretRef> = emptyList()
}
