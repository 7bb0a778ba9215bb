/*
 * Holds one credit entry's name, license and detail text as plain immutable values.
 */
package com.dralevo.aparte.feature.settings

data class Credit(val name: String, val license: String, val detail: String)
