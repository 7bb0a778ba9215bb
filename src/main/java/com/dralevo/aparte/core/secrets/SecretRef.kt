package com.dralevo.aparte.core.secrets

// Identifies a secret in the secret store. A value class, so an arbitrary String is not accepted
// where a reference is expected.
@JvmInline
value class SecretRef(val value: String)
