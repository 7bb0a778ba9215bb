package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.assets.SpeechCatalog
import com.dralevo.aparte.core.assets.SpeechModels
import com.dralevo.aparte.core.stt.ParakeetEngine
import com.dralevo.aparte.core.stt.TranscriptionEngine
import com.dralevo.aparte.core.stt.mac.AppleSpeechEngines
import com.dralevo.aparte.core.stt.mac.MacParakeetEngine

/**
 * Build whichever transcription engine the current catalog names.
 *
 * When the catalog names no transcription model, the OS-provided speech
 * engine is used.
 */
fun transcriptionEngine(
    locator: ModelLocator,
    threads: Int = 4,
    catalog: SpeechCatalog = SpeechModels.current,
): TranscriptionEngine {
    // With no transcription model, both locator and threads go unused.
    val model = catalog.transcription ?: return AppleSpeechEngines()
    // The CoreML Parakeet model runs on the Mac-specific engine.
    if (model == SpeechModels.parakeetCoreMl) {
        return MacParakeetEngine(locator.directory(model))
    }
    // Every other model, including any added later, gets the general engine; only this path passes
    // the thread count.
    return ParakeetEngine(locator.directory(model), threads)
}
