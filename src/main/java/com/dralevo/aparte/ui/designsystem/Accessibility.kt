package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics

/**
 * Rotula um container com a [PlatformRole] nativa correspondente e uma
 * descrição acessível.
 */
fun Modifier.accessibilityList(label: String): Modifier = labeled(PlatformRole.LIST, label)
fun Modifier.accessibilityGroup(label: String): Modifier = labeled(PlatformRole.GROUP, label)
fun Modifier.accessibilityToolbar(label: String): Modifier = labeled(PlatformRole.TOOLBAR, label)

/** Marca o container com o papel transparente, sem rótulo próprio. */
fun Modifier.accessibilityTransparent(): Modifier = platformRole(PlatformRole.TRANSPARENT)

/**
 * The role is applied before the description and traversal group. All labeled helpers go through
 * platformRole, so each platform maps the roles in one place.
 */
private fun Modifier.labeled(role: PlatformRole, label: String): Modifier =
    platformRole(role).semantics {
        contentDescription = label
        // Agrupa os filhos na ordem de travessia
        isTraversalGroup = true
    }
