/*
 * A single constant SecretRef whose value is "voice-prints".
 */
package com.dralevo.aparte.core.secrets

object VoiceKey {
    val REF: SecretRef = SecretRef("voice-prints")
}
