/*
 * Holds one compile-time string constant for the security settings section.
 */
package com.dralevo.aparte.feature.settings

object SecurityTagsSettings {
    const val SECTION = "settings-security"
}
