package com.dralevo.aparte.core.accounts

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO

/**
 * Desktop uses the CIO engine, with a new instance on each call.
 */
internal actual fun defaultAccountsEngine(): HttpClientEngine = CIO.create()
