/*
 * Builds the text shown on the model install screens, with each message given in Portuguese and
 * English to localized. Fixed labels are getter properties, so localized runs again on every read
 * instead of keeping a stored string. The formatted messages take byte counts, a ModelKind or an
 * InstallProblem. Every byte amount goes through size, and downloading and paused share progress,
 * so sizes and percentages read alike on all screens.
 */
package com.dralevo.aparte.core.assets

import com.dralevo.aparte.core.common.LocalNumbers
import com.dralevo.aparte.core.common.localized

// Textos das telas de instalação dos modelos.
object InstallStrings {
    val CHECKING: String get() =
        localized("Conferindo os modelos…", "Checking the models…")

    val INSTALLED: String get() = localized("Modelos instalados.", "Models installed.")

    val INCLUDED: String get() = localized("incluído no app", "included in the app")

    val PAUSE: String get() = localized("Pausar", "Pause")
    val RESUME: String get() = localized("Retomar", "Resume")
    val RETRY: String get() = localized("Tentar de novo", "Try Again")

    val RESUMES: String
        get() = localized(
            "Se você fechar o app, o download continua de onde parou.",
            "If you quit the app, the download continues where it left off.",
        )

    val NETWORK: String
        get() = localized(
            "Não foi possível baixar os modelos. Confira a conexão com a internet e tente de novo.",
            "The models couldn’t be downloaded. Check your internet connection and try again.",
        )

    val SOURCE: String get() = localized("Origem: ", "Source: ")

    /**
     * SOURCE already ends with a space, so the label follows it directly, as in "Source: " plus
     * sourceLabel.
     */
    fun source(asset: ModelAsset): String = SOURCE + asset.sourceLabel

    fun download(bytes: Long): String =
        localized("Baixar ${size(bytes)}", "Download ${size(bytes)}")

    /**
     * A null free leaves out the free-space part, and the remaining text is the same in both
     * languages, so it skips localized.
     */
    fun totals(total: Long, free: Long?): String =
        if (free == null) "Total: ${size(total)}."
        else localized(
            "Total: ${size(total)}. Espaço livre: ${size(free)}.",
            "Total: ${size(total)}. Free space: ${size(free)}.",
        )

    fun downloading(done: Long, total: Long): String =
        localized("Baixando ${progress(done, total)}", "Downloading ${progress(done, total)}")

    fun paused(done: Long, total: Long): String =
        localized("Pausado em ${progress(done, total)}", "Paused at ${progress(done, total)}")

    fun role(kind: ModelKind): String = when (kind) {
        ModelKind.STT -> localized("transcrição", "transcription")
        ModelKind.SPEAKER -> localized("separação das pessoas", "telling people apart")
        ModelKind.VAD -> localized("detecção de fala", "speech detection")
    }

    /**
     * The when is an expression with no else, so each InstallProblem case needs its own branch.
     * Network failures reuse the NETWORK text.
     */
    fun problem(problem: InstallProblem): String = when (problem) {
        is InstallProblem.NoSpace ->
            localized(
                "Falta espaço no disco: o download precisa de ${size(problem.needed)} e há ${size(problem.free)} livres.",
                "Not enough disk space: the download needs ${size(problem.needed)} and ${size(problem.free)} is free.",
            )
        is InstallProblem.Network -> NETWORK
        is InstallProblem.Server ->
            localized(
                "O servidor dos modelos respondeu com erro (HTTP ${problem.status}). Tente de novo mais tarde.",
                "The models server returned an error (HTTP ${problem.status}). Try again later.",
            )
        is InstallProblem.Corrupted ->
            localized(
                "O arquivo ${problem.file} chegou com defeito duas vezes. Tente de novo.",
                "The file ${problem.file} arrived damaged twice. Try again.",
            )
        is InstallProblem.Disk ->
            localized(
                "Não foi possível gravar os modelos no disco: ${problem.message}",
                "The models couldn’t be saved to disk: ${problem.message}",
            )
    }

    // Sempre em MB ou GB.
    fun size(bytes: Long): String {
        // Uses decimal units, so 1 MB is 1,000,000 bytes.
        val mb = bytes / 1_000_000.0
        return when {
            // From 1,000 MB it switches to GB, so 1_500_000_000 bytes gives oneDecimal(1.5) GB.
            mb >= 1_000 -> "${LocalNumbers.oneDecimal(mb / 1_000)} GB"
            // From 10 MB it rounds to whole megabytes, so 25_400_000 bytes gives "25 MB". Below 10
            // MB it keeps one decimal.
            mb >= 10 -> "${Math.rint(mb).toLong()} MB"
            else -> "${LocalNumbers.oneDecimal(mb)} MB"
        }
    }

    private fun progress(done: Long, total: Long): String {
        // A total of zero or less gives 0% and avoids dividing by zero. Integer division
        // truncates, so 999 of 1000 bytes shows 99%, not 100%.
        val percent = if (total <= 0) 0 else (done * 100 / total).toInt()
        return localized(
            "${size(done)} de ${size(total)} · $percent%",
            "${size(done)} of ${size(total)} · $percent%",
        )
    }
}
