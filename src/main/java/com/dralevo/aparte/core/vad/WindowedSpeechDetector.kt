package com.dralevo.aparte.core.vad

/**
 * Implementación de [SpeechDetector] que delega en un motor [VadModel] ventaneando el flujo
 * continuo de entrada y convirtiendo los índices del motor a un sistema de coordenadas continuo
 * que sobrevive al `reset()` que se hace en cada [flush].
 *
 * El motor recibe bloques fijos de [windowSize] samples; se acumulan en una ventana propia hasta
 * llenarla y se entregan de una.
 *
 * [speechStartSample] devuelve el índice en muestras a 16 kHz (continuo sobre todo el flujo) del
 * inicio estimado del segmento en curso, o null si no se está hablando. [leadSamples] es cuánto se
 * adelanta esa estimación respecto de lo consumido (el corte usa el start verdadero del motor, sin
 * lead); por default se deriva de [VadSettings.minSpeechSeconds] más dos ventanas.
 */
class WindowedSpeechDetector(
    private val model: VadModel,
    private val windowSize: Int = VadSettings().windowSize,
    private val leadSamples: Long = (VadSettings().minSpeechSeconds * 16000).toLong() + 2L * windowSize,
) : SpeechDetector {
    override var speechStartSample: Long? = null
        private set

    override val speaking: Boolean get() = model.speaking

    private val window = FloatArray(windowSize)
    private var filled = 0

    /** Muestras totales alimentadas (continuo, no se resetea). */
    private var consumed = 0L

    /** Desplazamiento continuo del motor desde el último [flush]: `continuo = base + relativo-motor`. */
    private var base = 0L

    /** Fin continuo del último segmento emitido en este turno. */
    private var lastEnd = 0L

    override fun accept(samples: FloatArray): List<SpeechSegment> {
        val out = mutableListOf<SpeechSegment>()
        for (s in samples) {
            window[filled++] = s
            consumed++
            if (filled == windowSize) {
                // The buffer is reused for the next window, so the engine gets its own copy.
                model.acceptWindow(window.copyOf())
                filled = 0
                // Drain before track() so lastEnd already covers segments closed by this window.
                drain(out)
                track()
            }
        }
        return out
    }

    override fun flush(): List<SpeechSegment> {
        val out = mutableListOf<SpeechSegment>()
        if (filled > 0) {
            // Zero-pad so the engine still gets exactly windowSize samples.
            window.fill(0f, filled)
            model.acceptWindow(window.copyOf())
            filled = 0
            drain(out)
        }
        // Forces the open segment closed so the drain below emits it.
        model.flush()
        drain(out)
        // Reset restarts the engine's sample indices at zero, hence the rebase below.
        model.reset()
        // Rebasa el reloj del motor para el siguiente turno.
        base = consumed
        lastEnd = consumed
        speechStartSample = null
        // El relleno de ceros de la última ventana puede alargar un segmento más allá de lo
        // consumido; se recorta. Lo ya emitido en accept() no se toca.
        return out.map { seg ->
            if (seg.endSample <= consumed) {
                seg
            } else {
                // For example, with consumed at 1100, a segment from 1000 with 512 samples keeps
                // 100. A segment starting past consumed becomes empty.
                SpeechSegment(seg.startSample, seg.samples.copyOf((consumed - seg.startSample).toInt().coerceAtLeast(0)))
            }
        }
    }

    override fun close() = model.close()

    private fun drain(out: MutableList<SpeechSegment>) {
        while (true) {
            val r = model.poll() ?: return
            val seg = SpeechSegment(base + r.start, r.samples) // relativo al motor -> continuo
            out.add(seg)
            lastEnd = maxOf(lastEnd, seg.endSample)
            // Este tramo ya se emitió: el inicio en curso no puede quedar antes de su fin.
            speechStartSample = speechStartSample?.let { maxOf(it, seg.endSample) }
        }
    }

    private fun track() {
        speechStartSample = when {
            !model.speaking -> null
            else -> speechStartSample
                ?: maxOf(lastEnd, maxOf(consumed - leadSamples, base)) // leadSamples antes, sin cruzar lastEnd ni base
        }
    }
}
