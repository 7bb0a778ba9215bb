package com.dralevo.aparte.feature.audit

/**
 * Compile-time constant: other modules embed its text, so changing it needs them rebuilt.
 */
const val AUTOMATIC_VALUE = "automatic"
