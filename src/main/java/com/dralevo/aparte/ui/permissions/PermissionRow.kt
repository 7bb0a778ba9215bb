package com.dralevo.aparte.ui.permissions

import com.dralevo.aparte.core.session.PermissionKind
import com.dralevo.aparte.core.session.PermissionState

/**
 * One row of the permissions screen: a kind plus how it is currently shown.
 *
 * The optional [PermissionNote] is turned into text by [PermissionsStrings.note].
 */
data class PermissionRow(
    val kind: PermissionKind,
    val state: PermissionState,
    val checking: Boolean = false,
    val note: PermissionNote? = null,
)
