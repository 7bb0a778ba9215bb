/*
 * Renders a fixed list of prototype screens offscreen and saves each one as a PNG file. Each Shot
 * gives a file name, a theme, a language, and a choice between the main layout and the settings
 * pane. Its setup lambda drives a fresh PrototypeState through the same calls the user's steps
 * would make. write sets the global Language.current for each shot before running setup, since the
 * submitted texts come from Language.pick. It then builds a 2x scene, renders warm-up frames,
 * captures one more frame and restores the previous language.
 */
package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import com.dralevo.aparte.app.desktop.TitleBarHeight
import com.dralevo.aparte.app.desktop.TrafficLightsInset
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File

/**
 * Renderiza, offscreen, todos os estados do protótipo como PNG.
 */
object PrototypeSnapshots {

    /**
     * With the defaults (light theme, PT_BR, main layout, no setup), a shot shows PrototypeState
     * exactly as it is constructed.
     */
    private data class Shot(
        val name: String,
        val dark: Boolean = false,
        val language: AppLanguage = AppLanguage.PT_BR,
        val settings: Boolean = false,
        val setup: (PrototypeState) -> Unit = {}
    )

    /**
     * Every setup starts from a new state, so later shots replay the earlier steps instead of
     * reusing them. The number prefixes make the output files sort in flow order.
     */
    private val shots = listOf(
        Shot("01-prepared-meeting"),
        Shot("02-ask-prepare") { it.openNew() },
        Shot("03-first-question") { s ->
            s.openNew()
            s.createPrepared()
        },
        Shot("04-context-review") { s ->
            s.openNew()
            s.createPrepared()
            answerContext(s)
        },
        Shot("05-offer-prep") { s ->
            s.openNew()
            s.createPrepared()
            answerContext(s)
            s.reply(PrepReply.SAVE_CONTEXT)
        },
        Shot("06-prep-review") { s ->
            s.openNew()
            s.createPrepared()
            answerContext(s)
            s.reply(PrepReply.SAVE_CONTEXT)
            s.reply(PrepReply.PREPARE)
            s.submit(Language.pick(
                "Fechei a integração com o PSP. Falta a aprovação de segurança.",
                "PSP integration done. Security approval pending."
            ))
        },
        Shot("07-start-transcription") { it.openRecord() },
        Shot("08-recording") { s ->
            s.openRecord()
            s.startRecording()
            s.hearAll()
        },
        Shot("09-no-provider") { it.connect(false) },
        Shot("09b-new-without-provider") { s ->
            s.connect(false)
            s.openNew()
        },
        Shot("10-list-by-day") { s ->
            s.placement = PlannedPlacement.CREATION_DAY
            s.label = PlannedLabel.NO_TRANSCRIPT
        },
        Shot("11-settings-memory", settings = true),
        Shot("12-prepared-meeting-dark", dark = true),
        Shot("13-settings-memory-dark", dark = true, settings = true),
        Shot("14-prepared-meeting-en", language = AppLanguage.EN)
    )

    /**
     * These sizes are in dp; SCALE turns them into pixels, so a MAIN_W of 1100 becomes an image
     * 2200 px wide.
     */
    private const val MAIN_W = 1100
    private const val MAIN_H = 720
    private const val SCALE = 2f

    /**
     * Escreve todos os PNG em [dir]. Cada cena é renderizada em três frames, com
     * tempos de frame simulados, antes do frame que é capturado.
     */
    fun write(dir: File, family: FontFamily, mono: FontFamily) {
        dir.mkdirs()
        // The language is kept here because the loop overwrites the global value for each shot.
        val previousLanguage = Language.current
        shots.forEach { shot ->
            Language.current = shot.language
            val state = PrototypeState()
            shot.setup(state)
            // The settings pane uses 715 dp, which is 1430 px. The height is fixed at 1440 px,
            // which is 720 dp at scale 2.
            val w = if (shot.settings) 715 else MAIN_W
            val scene = ImageComposeScene(
                (w * SCALE).toInt(), 1440, Density(SCALE)
            ) { ProvideMacTheme(MacTheme.of(shot.dark, family, mono)) {
                // Traffic-lights sobrepostos ao conteúdo, com os mesmos valores que o app usa.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    if (shot.settings) PrototypeSettingsPane(state, titleBar = TitleBarHeight)
                    else PrototypeLayout(
                        state, titleBarInset = TrafficLightsInset
                    )
                    // TrafficLights is declared after the content in the Box, so it is drawn on
                    // top of it.
                    TrafficLights()
                } } }
            // The warm-up frames run at 0, 16 and 32 ms, and the capture at 48 ms keeps the same
            // 16 ms step, so time-based animation keeps moving forward.
            repeat(3) { scene.render(nanoTime = it * 16_000_000L) } // descarta cold-start
            val image = scene.render(nanoTime = 48_000_000L)
            scene.close()
            val data = image.encodeToData(EncodedImageFormat.PNG)
            // If encoding returns null, no file is written and no path is printed for that shot.
            data?.bytes?.let {
                File(dir, "${shot.name}.png").writeBytes(it)
                println(File(dir, "${shot.name}.png").absolutePath)
            }
        }
        Language.current = previousLanguage
    }

    /**
     * Submits three answers in order, each in the current language, for the shots that need the
     * context questions already answered.
     */
    private fun answerContext(s: PrototypeState) {
        s.submit(Language.pick(
            "Fechar o escopo da migração do checkout para o novo PSP.",
            "Agree on the scope of moving checkout to the new PSP."
        ))
        s.submit(Language.pick(
            "Produto, engenharia e financeiro. Umas 5 pessoas.",
            "Product, engineering and finance. About 5 people."
        ))
        s.submit(Language.pick(
            "Escopo do piloto, prazo e plano de rollback.",
            "Pilot scope, timeline and rollback plan."
        ))
    }
}
