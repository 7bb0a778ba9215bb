package com.dralevo.aparte.core.secrets

// Carries the keychain status code of a failed operation.
class SecretStoreException(val status: Int) : RuntimeException("Keychain status $status")
