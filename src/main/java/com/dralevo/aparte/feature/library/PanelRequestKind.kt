/*
 * Distinguishes the two panel tabs a `PanelRequest` can ask to open.
 */
package com.dralevo.aparte.feature.library

enum class PanelRequestKind { NOTE, CONTEXT }
