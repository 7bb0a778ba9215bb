/*
 * Builds the About screen record. info() joins a fixed version string, one credit per speech
 * model, the hand-written component credits, credits parsed from a bundled JSON list of library
 * artifacts, and the privacy and support links. The JSON goes through libraries(), which maps each
 * array element with library() and sorts names case-insensitively. library() reads fields through
 * two helpers that turn absent keys into an empty list or null. Each localized() call gets a
 * Portuguese text and then an English one, and components is a getter, so its texts are rebuilt on
 * every access.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.assets.SpeechModels
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.feature.settings.AboutInfo
import com.dralevo.aparte.feature.settings.Credit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Data for the About screen: app version, speech models, components and
// bundled libraries.
object AppAbout {
    /**
     * The leading slash makes Class.getResource resolve this path from the classpath root, not
     * from AppAbout's package.
     */
    const val LICENSES = "/licenses/artifacts.json"

    /**
     * When the argument is left out, the default reads the bundled resource as UTF-8 on every
     * call. A missing resource, or an explicit null, gives an empty library list, while malformed
     * JSON makes libraries() throw.
     */
    fun info(licenses: String? = AppAbout::class.java.getResource(LICENSES)
        ?.readBytes()
        ?.let { String(it, Charsets.UTF_8) }): AboutInfo =
        AboutInfo(
            "1.0.2",
            SpeechModels.all.map { Credit(it.displayName, it.license, it.localizedCredit) },
            components,
            licenses?.let(::libraries).orEmpty(),
            AppLinks.PRIVACY,
            AppLinks.SUPPORT,
        )

    // Components credited in every build.
    val components: List<Credit>
        get() = listOf(
            Credit(
                "sherpa-onnx",
                "Apache-2.0",
                // With the Apple speech model, sherpa-onnx is not credited for transcription.
                if (SpeechModels.current == SpeechModels.apple) {
                    localized(
                        "k2-fsa · detecção de fala e impressões de voz",
                        "k2-fsa · speech detection and voiceprints",
                    )
                } else {
                    localized(
                        "k2-fsa · detecção de fala, transcrição e impressões de voz",
                        "k2-fsa · speech detection, transcription and voiceprints",
                    )
                },
            ),
            Credit("ONNX Runtime", "MIT",
                localized("Microsoft · roda os modelos de fala",
                    "Microsoft · runs the speech models")),
            Credit(
                "FluidAudio",
                "Apache-2.0",
                localized("FluidInference · transcreve no Neural Engine do Mac",
                    "FluidInference · transcribes on the Mac’s Neural Engine"),
            ),
            Credit("fastcluster", "BSD-2-Clause",
                localized("Daniel Müllner e Google · usado pelo FluidAudio",
                    "Daniel Müllner and Google · used by FluidAudio")),
            Credit("WebRTC Audio Processing", "BSD-3-Clause",
                localized("Google e PulseAudio · cancelamento de eco (AEC3)",
                    "Google and PulseAudio · echo cancellation (AEC3)")),
            Credit("Abseil", "Apache-2.0",
                localized("Google · usado pelo WebRTC Audio Processing",
                    "Google · used by WebRTC Audio Processing")),
            Credit("Skia", "BSD-3-Clause",
                localized("Google · desenha a interface, dentro do Skiko",
                    "Google · draws the interface, inside Skiko")),
            Credit("SQLite", "blessing",
                localized("Domínio público · guarda as reuniões no Mac, pelo sqlite-jdbc",
                    "Public domain · stores the meetings on the Mac, through sqlite-jdbc")),
            Credit(
                "JetBrains Runtime",
                "GPL-2.0-with-classpath-exception",
                localized("JetBrains, baseado no OpenJDK · runtime Java embutido no app",
                    "JetBrains, based on OpenJDK · Java runtime bundled with the app"),
            ),
        )

    // One row per library artifact, detailed as "groupId:artifactId version",
    // sorted by name, then by detail.
    fun libraries(json: String): List<Credit> =
        Json.parseToJsonElement(json).jsonArray
            .map { library(it.jsonObject) }
            .sortedWith(compareBy({ it.name.lowercase() }, { it.detail }))

    private fun library(artifact: JsonObject): Credit {
        val licences = artifact.list("spdxLicenses")
            .mapNotNull { it.text("identifier") } +
            artifact.list("unknownLicenses").mapNotNull { it.text("name") ?: it.text("url") }

        // Defaulted to empty so it can serve both as the name fallback and inside the detail
        // string.
        val artifactId = artifact.text("artifactId").orEmpty()
        return Credit(
            artifact.text("name") ?: artifactId,
            licences.joinToString(", "),
            "${artifact.text("groupId")}:$artifactId ${artifact.text("version")}",
        )
    }

    /**
     * An absent key gives an empty list; a value that is not an array of objects throws.
     */
    private fun JsonObject.list(key: String): List<JsonObject> =
        this[key]?.jsonArray?.map { it.jsonObject }.orEmpty()

    /**
     * Null when the key is absent or holds JSON null; a non-primitive value throws.
     */
    private fun JsonElement.text(key: String): String? =
        jsonObject[key]?.jsonPrimitive?.contentOrNull
}
