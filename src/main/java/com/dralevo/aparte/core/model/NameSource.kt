/*
 * The two values a name's source can take: USER or VOICE.
 */
package com.dralevo.aparte.core.model

enum class NameSource {
    USER,
    VOICE,
}
