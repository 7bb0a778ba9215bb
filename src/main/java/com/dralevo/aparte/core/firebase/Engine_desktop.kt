package com.dralevo.aparte.core.firebase

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO

/**
 * Desktop actual for the expect declaration; each call builds a new CIO engine.
 */
internal actual fun defaultFirebaseEngine(): HttpClientEngine = CIO.create()
