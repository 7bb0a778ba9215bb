package com.dralevo.aparte.core.diarization

import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig

/**
 * [SpeakerEmbedder] backed by a sherpa-onnx speaker-embedding model,
 * parameterized by model path. Output vectors are normalized to unit length.
 */
class TitanetEmbedder(
    model: String,
    threads: Int = 1,
    private val sampleRate: Int = 16_000,
) : SpeakerEmbedder {
    private val extractor = SpeakerEmbeddingExtractor(
        SpeakerEmbeddingExtractorConfig.builder()
            .setModel(model).setNumThreads(threads).setProvider("cpu").setDebug(false).build(),
    )

    /** Embedding dimensionality, read from the loaded model. */
    val dimension: Int get() = extractor.dim

    override fun embed(samples: FloatArray): FloatArray? {
        // Each call uses a fresh stream, released in finally even if compute throws.
        val stream = extractor.createStream()
        return try {
            stream.acceptWaveform(samples, sampleRate)
            stream.inputFinished()
            // When the extractor reports the stream not ready, null is returned and nothing is
            // computed.
            if (!extractor.isReady(stream)) null else Vectors.normalize(extractor.compute(stream))
        } finally {
            stream.release()
        }
    }

    /**
     * Releases the model; embed must not be called afterwards.
     */
    override fun close() = extractor.release()
}
