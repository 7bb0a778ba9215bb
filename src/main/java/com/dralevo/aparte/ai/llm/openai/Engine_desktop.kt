package com.dralevo.aparte.ai.llm.openai

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO

/**
 * Desktop actual of defaultEngine; each call creates a new CIO engine.
 */
internal fun defaultEngine(): HttpClientEngine = CIO.create {
    // Disable the engine's request timeout.
    requestTimeout = 0
}
