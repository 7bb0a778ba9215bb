package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.storage.MeetingGroupRepository
import org.koin.core.scope.Scope

/**
 * Gives null when no group has this id; the first match wins if ids repeat.
 */
private suspend fun groupNameLookup(scope: Scope, id: Long): String? =
    scope.get<MeetingGroupRepository>().groups().firstOrNull { group -> group.id == id }?.name
