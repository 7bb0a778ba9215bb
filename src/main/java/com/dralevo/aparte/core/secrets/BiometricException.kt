/*
 * Exception carrying a numeric biometric key status, which also appears in its message.
 */
package com.dralevo.aparte.core.secrets

class BiometricException(val status: Int) : RuntimeException("biometric key status $status")
