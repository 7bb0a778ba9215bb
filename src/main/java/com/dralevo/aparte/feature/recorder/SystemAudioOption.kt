/*
 * Immutable value of a nullable bundlePrefix, a name and a playing flag, compared by all three
 * fields.
 */
package com.dralevo.aparte.feature.recorder

data class SystemAudioOption(val bundlePrefix: String?, val name: String, val playing: Boolean)
