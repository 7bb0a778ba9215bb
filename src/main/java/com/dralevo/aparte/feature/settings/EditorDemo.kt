/*
 * Holds demo text, an optional message, an optional action with its callback, and a show hook that
 * does nothing by default.
 */
package com.dralevo.aparte.feature.settings

data class EditorDemo(
    val text: String?,
    val message: String? = null,
    val action: String? = null,
    val onAction: (() -> Unit)? = null,
    val onShow: () -> Unit = {},
)
