package com.dralevo.aparte.ai.llm

import com.dralevo.aparte.core.secrets.SecretRef

/** How a backend authenticates. */
sealed interface Credential {
    /** An API key, referenced through a [SecretRef]. */
    data class ApiKey(val secret: SecretRef) : Credential

    /** No credential. */
    data object None : Credential
}
