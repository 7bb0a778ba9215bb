/*
 * Builds the locator tags that tests use on the permissions screen. Per-kind tags append the enum
 * constant's name in lowercase, so MICROPHONE gives "permission-microphone", and renaming a
 * constant changes its tags.
 */
package com.dralevo.aparte.ui.permissions

import com.dralevo.aparte.core.session.PermissionKind

/**
 * Locator tags for tests on the permissions screen.
 */
object PermissionsTags {
    const val LIST = "permissions"
    const val REVOKE = "permissions-revoke"

    fun row(kind: PermissionKind): String = "permission-${kind.name.lowercase()}"

    fun switch(kind: PermissionKind): String = "permission-switch-${kind.name.lowercase()}"

    fun test(kind: PermissionKind): String = "permission-test-${kind.name.lowercase()}"
}
