package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.secrets.NoteLocks

/** Tenta abrir as notas com a chave Touch ID. */
private suspend fun attemptTouchId(it: NoteLocks): Boolean = it.unlockWithTouchId()
