/*
 * Bundles display text, optional context and prep, and an offer flag.
 */
package com.dralevo.aparte.feature.meeting

data class PrepParts(
    val display: String,
    val context: String?,
    val prep: String?,
    val offer: Boolean,
)
