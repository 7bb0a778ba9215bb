/*
 * Lists the reasons a file can be skipped, and each reason carries the skipped file's name.
 */
package com.dralevo.aparte.ai.skills

/** Why a file was skipped. */
sealed interface FileSkip {
    val name: String

    data class Unreadable(override val name: String) : FileSkip

    data class TooBig(override val name: String) : FileSkip

    data class OverLimit(override val name: String) : FileSkip

    data class NoText(override val name: String) : FileSkip
}
