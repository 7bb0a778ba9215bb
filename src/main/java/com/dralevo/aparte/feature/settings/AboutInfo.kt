package com.dralevo.aparte.feature.settings

/**
 * The credits and links shown on the About screen.
 */
public data class AboutInfo(
    /** The app version line. */
    val version: String = "",
    /** The model credits. */
    val models: List<Credit> = emptyList(),
    /** The component credits. */
    val components: List<Credit> = emptyList(),
    /** The library credits. */
    val libraries: List<Credit> = emptyList(),
    /** The address of the privacy page. */
    val privacyUrl: String = "",
    /** The address of the support page. */
    val supportUrl: String = "",
)
