/*
 * Defines an immutable record of one group: id, name and color index.
 */
package com.dralevo.aparte.app.desktop.prototype

/**
 * As a data class, groups with equal id, name and colorIndex compare equal.
 */
internal data class ProtoGroup(val id: Long, val name: String, val colorIndex: Int)
