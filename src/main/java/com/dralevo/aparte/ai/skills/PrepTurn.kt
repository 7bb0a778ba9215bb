package com.dralevo.aparte.ai.skills

/** One message and answer from the prep conversation. */
public data class PrepTurn(val message: String?, val answer: String)
