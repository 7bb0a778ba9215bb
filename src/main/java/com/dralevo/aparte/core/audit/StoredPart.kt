/*
 * Immutable value describing one stored audit part, with optional origin and blob.
 */
package com.dralevo.aparte.core.audit

data class StoredPart(
    val position: Int,
    val role: PartRole,
    val kind: PartKind,
    val label: String,
    val origin: String?,
    val chars: Int,
    val blob: String?,
)
