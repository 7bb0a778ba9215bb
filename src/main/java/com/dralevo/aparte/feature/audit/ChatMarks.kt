/*
 * Holds attached and cited id sets, both empty unless given.
 */
package com.dralevo.aparte.feature.audit

data class ChatMarks(
    val attached: Set<Long> = emptySet(),
    val cited: Set<Long> = emptySet(),
)
