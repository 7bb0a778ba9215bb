/*
 * Four compile-time string constants, each starting with "privacy-".
 */
package com.dralevo.aparte.feature.settings

object PrivacyTags {
    const val HIDE_NAMES = "privacy-hide-names"
    const val CUSTOM_FIELD = "privacy-custom-field"
    const val ALLOWED_FIELD = "privacy-allowed-field"
    const val STORED = "privacy-stored"
}
