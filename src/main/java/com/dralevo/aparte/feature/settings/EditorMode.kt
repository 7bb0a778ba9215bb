/*
 * Lists the three editor modes: code, preview and demo.
 */
package com.dralevo.aparte.feature.settings

enum class EditorMode { CODE, PREVIEW, DEMO }
