package com.dralevo.aparte.core.firebase

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO

/**
 * Firebase's HTTP engine: each call builds a new CIO engine.
 */
internal fun defaultFirebaseEngine(): HttpClientEngine = CIO.create()
