package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.PrivacyPreferences
import org.koin.core.scope.Scope

/**
 * Reads the preference on every call; nothing is cached here.
 */
private suspend fun hideNamesSetting(scope: Scope): Boolean =
    scope.get<PrivacyPreferences>().hideNames()
