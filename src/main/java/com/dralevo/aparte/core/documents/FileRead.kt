/*
 * One file's outcome: its read text, named from that text, or a failure with name, kind if known
 * and reason.
 */
package com.dralevo.aparte.core.documents

/** What happened to one file. */
sealed interface FileRead {
    val name: String

    data class Read(val file: FileText) : FileRead {
        override val name: String get() = file.name
    }

    data class Failed(
        override val name: String,
        val kind: FileKind?,
        val problem: FileProblem,
    ) : FileRead
}
