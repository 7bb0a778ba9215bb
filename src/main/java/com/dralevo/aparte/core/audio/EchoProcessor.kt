package com.dralevo.aparte.core.audio

/**
 * Echo-cancellation processor, one per capture source.
 *
 * An interface so the pairing in [EchoCanceller] can be driven by a fake.
 */
interface EchoProcessor : AutoCloseable {

    /**
     * Cancel [render]'s echo from [capture], in place.
     *
     * [render] is the audio that was playing out while [capture] was recorded.
     */
    fun process(render: FloatArray, capture: FloatArray)
}
