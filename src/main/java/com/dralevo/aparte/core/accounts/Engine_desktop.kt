package com.dralevo.aparte.core.accounts

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO

/**
 * The accounts' HTTP engine: CIO, with a new instance on each call.
 */
internal fun defaultAccountsEngine(): HttpClientEngine = CIO.create()
