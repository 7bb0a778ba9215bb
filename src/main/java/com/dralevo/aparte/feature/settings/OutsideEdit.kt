/*
 * Enum with two states, OPEN and FAILED, for an outside edit.
 */
package com.dralevo.aparte.feature.settings

enum class OutsideEdit {
    OPEN,
    FAILED,
}
