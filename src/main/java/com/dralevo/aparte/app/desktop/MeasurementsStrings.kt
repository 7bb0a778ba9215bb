/*
 * Builds the text the measurements screen shows: fixed headers, a label for each measurement
 * stage, and one-line summaries of targets, process memory, the transcription queue, audio capture
 * and recent events. Text that differs by language goes through localized, with the Portuguese and
 * English strings side by side. The formatters share ms for durations and mb for byte sizes, and
 * join their pieces with a middle dot.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.CaptureLoad
import com.dralevo.aparte.core.common.MeasureEvent
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.MeasureTarget
import com.dralevo.aparte.core.common.ProcessSample
import com.dralevo.aparte.core.common.QueueLoad
import com.dralevo.aparte.core.common.localized

/**
 * Words for every figure the measurements screen shows, in one place so pt-BR and
 * English stay paired.
 *
 * Figures come out pre-formatted, so the number and its unit are built together.
 */
internal object MeasurementsStrings {

    /**
     * Each of these is a getter, not a stored value, so localized runs again on every read rather
     * than once when the object loads.
     */
    val TITLE: String get() = localized("Medições", "Measurements")
    /**
     * These three are compile-time constants that read the same in both languages, and NONE is
     * what target and process return for a null input.
     */
    const val P95 = "p95"
    const val COUNT = "N"
    const val NONE = "—"

    val STAGE: String get() = localized("Etapa", "Stage")
    val LAST: String get() = localized("Última", "Last")
    val MEDIAN: String get() = localized("Mediana", "Median")
    val MAX: String get() = localized("Máx", "Max")
    val TARGET: String get() = localized("Meta", "Target")

    val PROCESS: String get() = localized("Processo", "Process")
    val QUEUE: String get() = localized("Fila da transcrição", "Transcription queue")
    val CAPTURE: String get() = localized("Captura de áudio", "Audio capture")
    val EVENTS: String get() = localized("Últimos eventos", "Recent events")

    /** Appends a triangle marker to [value] when [marked]. */
    fun over(value: String, marked: Boolean): String = if (marked) "$value ▲" else value

    /**
     * The when has no else branch, so adding a MeasureStage constant stops compilation until it
     * gets a label here, and event reuses these labels.
     */
    fun label(stage: MeasureStage): String = when (stage) {
        MeasureStage.STARTUP -> localized("Abertura do app", "App launch")
        MeasureStage.MODELS_LOAD -> localized("Carga dos modelos", "Model loading")
        MeasureStage.RECORDING_START -> localized("Nova gravação até gravar", "New recording to recording")
        MeasureStage.CAPTURE_LAG -> localized("Áudio do dispositivo até o app", "Device audio to the app")
        MeasureStage.PROVISIONAL_TEXT -> localized("Fim da fala até o provisório", "End of speech to provisional")
        MeasureStage.FINAL_TEXT -> localized("Fim da fala até o texto final", "End of speech to final text")
        MeasureStage.DECODE_WAIT -> localized("Espera na fila", "Queue wait")
        MeasureStage.DECODE -> localized("Transcrição de um trecho", "Transcribing a segment")
        MeasureStage.CAPTION_FIRST -> localized("Início da fala até a legenda", "Start of speech to caption")
        MeasureStage.CAPTION_LAG -> localized("Palavra falada até a legenda", "Spoken word to caption")
        MeasureStage.CAPTION_DECODE -> localized("Atualização da legenda", "Caption update")
        MeasureStage.SPEAKERS_DRAIN -> localized("Fim das impressões de voz", "Voiceprints drain")
        MeasureStage.RECLUSTER -> localized("Revisão dos falantes", "Speaker review")
        MeasureStage.SKILL_PROVIDER -> localized("Provedor até o primeiro texto", "Provider to first text")
        MeasureStage.SKILL_OVERHEAD -> localized("Acréscimo do app na skill", "App overhead in the skill")
        MeasureStage.SKILL_FIRST_TEXT -> localized("Skill até o primeiro texto", "Skill to first text")
        MeasureStage.SKILL_TOTAL -> localized("Skill completa", "Full skill")
        MeasureStage.MEETING_OPEN -> localized("Abrir uma reunião", "Opening a meeting")
        MeasureStage.SEARCH -> localized("Busca", "Search")
    }

    /** Milliseconds below ten seconds, otherwise seconds with one decimal. */
    fun ms(value: Long): String =
        if (value < 10_000L) "$value ms" else "${value / 1_000},${(value % 1_000) / 100} s"

    /**
     * Each bound that is set becomes one part, with the median first, so p50Ms 800 and p95Ms
     * 12_345 give "median ≤ 800 ms · p95 ≤ 12,3 s", because ms switches to seconds with a comma
     * decimal at ten seconds. With both bounds null the join yields an empty string, not NONE.
     */
    fun target(target: MeasureTarget?): String {
        if (target == null) return NONE
        val parts = listOfNotNull(
            target.p50Ms?.let { "${localized("mediana", "median")} ≤ ${ms(it)}" },
            target.p95Ms?.let { "p95 ≤ ${ms(it)}" },
        )
        return parts.joinToString(" · ")
    }

    /**
     * Memory appears only when footprintBytes is set, and its peak only when peakFootprintBytes is
     * also set. Heap always appears, and CPU only when cpuPercent is given, as in "Memory 300 MB ·
     * peak 512 MB · heap 64 of 256 MB · CPU 12%".
     */
    fun process(sample: ProcessSample?, cpuPercent: Int?): String {
        if (sample == null) return NONE
        val memory = sample.footprintBytes?.let {
            val peak = sample.peakFootprintBytes
                ?.let { peak -> localized(" · pico ", " · peak ") + "${mb(peak)} MB" }.orEmpty()
            "${localized("Memória", "Memory")} ${mb(it)} MB$peak"
        }
        val heap = "heap ${mb(sample.heapUsedBytes)} ${localized("de", "of")} ${mb(sample.heapMaxBytes)} MB"
        val cpu = cpuPercent?.let { "CPU $it%" }
        return listOfNotNull(memory, heap, cpu).joinToString(" · ")
    }

    /**
     * Both language versions are built before localized picks one, and the last clause depends
     * only on everDelayed.
     */
    fun queue(queue: QueueLoad): String = localized(
        "${queue.pendingFinals} finais e ${queue.pendingProvisionals} provisórios na fila · " +
            "maior fila ${queue.peakFinals} · maior espera ${ms(queue.peakWaitMs)} · " +
            if (queue.everDelayed) "aviso de atraso já apareceu" else "sem aviso de atraso",
        "${queue.pendingFinals} finals and ${queue.pendingProvisionals} provisionals queued · " +
            "longest queue ${queue.peakFinals} · longest wait ${ms(queue.peakWaitMs)} · " +
            if (queue.everDelayed) "delay notice already shown" else "no delay notice",
    )

    /**
     * Only the channel names system and microphone are translated, and any other value is shown as
     * given.
     */
    fun capture(channel: String, load: CaptureLoad): String {
        val name = when (channel) {
            "system" -> localized("Sistema", "System")
            "microphone" -> localized("Microfone", "Microphone")
            else -> channel
        }
        return localized(
            "$name: atraso ${ms(load.lagMs)} · maior atraso ${ms(load.peakLagMs)} · " +
                "silêncio inserido ${ms(load.silenceMs)} · ${load.rewinds} recuos do relógio · " +
                "${ms(load.droppedMs)} descartados",
            "$name: lag ${ms(load.lagMs)} · longest lag ${ms(load.peakLagMs)} · " +
                "silence inserted ${ms(load.silenceMs)} · ${load.rewinds} clock rewinds · " +
                "${ms(load.droppedMs)} dropped",
        )
    }

    /**
     * A name equal to some stage's key shows that stage's label, and any other name is shown raw.
     * The duration and the detail pairs are appended, each after a middle dot, only when present.
     * The pairs are written as key=value, separated by spaces, in the map's iteration order.
     */
    fun event(event: MeasureEvent): String {
        val name = MeasureStage.entries.firstOrNull { it.key == event.name }?.let(::label) ?: event.name
        val value = event.ms?.let { " · ${ms(it)}" }.orEmpty()
        val detail = event.detail.entries.joinToString(" ") { "${it.key}=${it.value}" }
        return name + value + detail.takeIf { it.isNotEmpty() }?.let { " · $it" }.orEmpty()
    }

    /**
     * Integer division by 1,048,576 truncates, so 1,572,864 bytes shows as 1 MB.
     */
    private fun mb(bytes: Long): Long = bytes / 1_048_576
}
