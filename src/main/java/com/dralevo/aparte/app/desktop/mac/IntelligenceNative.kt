/*
 * Binds native functions for an on-device model and offers them as an OnDeviceModel through model,
 * whose methods each forward unchanged to the matching external function. The start, poll and
 * release calls share the Long id that start returns. model returns null when
 * NativeLibrary.available is false.
 */
package com.dralevo.aparte.app.desktop.mac

import androidx.compose.runtime.internal.StabilityInferred
import com.dralevo.aparte.ai.llm.OnDeviceModel
import com.dralevo.aparte.core.common.NativeLibrary

/**
 * JNI entry points of the on-device model bridge, exposed as an [OnDeviceModel]
 * through [model].
 */
@StabilityInferred(parameters = 1)
object IntelligenceNative {

    @JvmStatic
    external fun availability(): Int

    @JvmStatic
    external fun contextSize(): Int

    /**
     * Returns the Long id that poll and release take.
     */
    @JvmStatic
    external fun start(instructions: String, prompt: String, maxTokens: Int): Long

    @JvmStatic
    external fun poll(id: Long): String?

    @JvmStatic
    external fun release(id: Long)

    /**
     * The [OnDeviceModel] over the native bridge, or null when the native
     * library isn't available.
     */
    fun model(): OnDeviceModel? {
        // Checked first, so no wrapper that forwards to the bridge is handed out while the library
        // is unavailable.
        if (!NativeLibrary.available) {
            return null
        }
        // Each override calls the function qualified with IntelligenceNative, because an
        // unqualified call inside this object would resolve to the override itself and recurse.
        return object : OnDeviceModel {

            override fun availability(): Int {
                return IntelligenceNative.availability()
            }

            override fun contextSize(): Int {
                return IntelligenceNative.contextSize()
            }

            override fun start(
                instructions: String,
                prompt: String,
                maxTokens: Int,
            ): Long {
                return IntelligenceNative.start(instructions, prompt, maxTokens)
            }

            override fun poll(id: Long): String? {
                return IntelligenceNative.poll(id)
            }

            override fun release(id: Long) {
                IntelligenceNative.release(id)
            }
        }
    }
}
