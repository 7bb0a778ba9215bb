package com.dralevo.aparte.ai.llm

/**
 * Bridge to an on-device language model. Streams are started, polled by handle and
 * released.
 */
interface OnDeviceModel {
    /** 0 = available, otherwise an [OnDeviceAvailability] code. */
    fun availability(): Int

    /** The model's context size in tokens. */
    fun contextSize(): Int

    /** Begins a stream and returns its handle. */
    fun start(instructions: String, prompt: String, maxTokens: Int): Long

    /** Polls the stream with this handle. */
    fun poll(id: Long): String?

    /** Releases the stream with this handle. */
    fun release(id: Long)
}
