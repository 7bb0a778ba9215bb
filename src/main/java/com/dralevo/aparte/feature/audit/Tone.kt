/*
 * Defines seven fixed tones named after colours, with no attached data or behaviour.
 */
package com.dralevo.aparte.feature.audit

enum class Tone {
    PURPLE, BLUE, ORANGE,
    GREEN, TEAL, RED,
    GRAY,
}
