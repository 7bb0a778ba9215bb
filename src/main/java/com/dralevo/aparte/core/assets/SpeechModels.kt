/*
 * Lists the speech model assets the app fetches and groups them into three SpeechCatalog sets.
 * Each ModelAsset holds ModelFile entries with a pinned download URL, SHA-256 and byte size. The
 * three sets share the same silero and titanet instances and differ only in transcription: ONNX,
 * CoreML, or null when the system engine transcribes. The top-level coreMlTranscription flag picks
 * current once, when the object first initializes, so every list derived from it stays fixed for
 * the life of the process. Callers reach a catalog through current and its lists, or through
 * catalog(), which sends the APPLE engine to system and every other engine to current. The
 * system-engine helpers do no caching: appleLanguages is rebuilt on each read, and
 * isAppleDownloaded builds a new MacSystemSpeech on every call.
 */
package com.dralevo.aparte.core.assets

import com.dralevo.aparte.core.model.TranscriptionEngineKind
import com.dralevo.aparte.core.session.TranscriptionStrings
import com.dralevo.aparte.core.stt.SpeechLocale
import com.dralevo.aparte.core.stt.SystemSpeechStatus
import com.dralevo.aparte.core.stt.mac.MacSystemSpeech

/**
 * Catálogo dos artefatos de voz. Cada arquivo traz a URL de download, o SHA-256 e o
 * tamanho esperados.
 */
object SpeechModels {
    // Fixadas num commit do Hub, não em `main`.
    private const val PARAKEET =
        "https://huggingface.co/csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/" +
            "resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78"

    /**
     * Only SHERPA is built from this constant. The source strings of silero and titanet spell out
     * the same prefix literally, so a change here does not reach them, and each must be edited by
     * hand.
     */
    private const val SHERPA_RELEASES =
        "https://github.com/k2-fsa/sherpa-onnx/releases"

    /**
     * Base for direct asset downloads. `source` values instead point at the `tag` pages under
     * `SHERPA_RELEASES`.
     */
    private const val SHERPA =
        "$SHERPA_RELEASES/download"

    /**
     * Private, so code outside this object reaches it only through onnx, which current selects on
     * hosts where coreMlTranscription is false. Each url is PARAKEET plus the file's name, so name
     * always equals the last path segment. The four sizes add up to 670,478,772 bytes, of which
     * the encoder alone is 652,184,281. A mismatch in any sha256 or size against the pinned
     * revision affects this file only, since no other asset points at PARAKEET.
     */
    private val parakeet = ModelAsset(
        kind = ModelKind.STT,
        name = "parakeet-tdt-0.6b-v3-int8",
        displayName = "Parakeet TDT 0.6B v3",
        license = "CC-BY-4.0",
        credit = "NVIDIA, convertido para ONNX pelo projeto sherpa-onnx (k2-fsa)",
        files = listOf(
            ModelFile(
                name = "encoder.int8.onnx",
                url = "$PARAKEET/encoder.int8.onnx",
                sha256 = "acfc2b4456377e15d04f0243af540b7fe7c992f8d898d751cf134c3a55fd2247",
                size = 652_184_281,
            ),
            ModelFile(
                name = "decoder.int8.onnx",
                url = "$PARAKEET/decoder.int8.onnx",
                sha256 = "179e50c43d1a9de79c8a24149a2f9bac6eb5981823f2a2ed88d655b24248db4e",
                size = 11_845_275,
            ),
            ModelFile(
                name = "joiner.int8.onnx",
                url = "$PARAKEET/joiner.int8.onnx",
                sha256 = "3164c13fc2821009440d20fcb5fdc78bff28b4db2f8d0f0b329101719c0948b3",
                size = 6_355_277,
            ),
            ModelFile(
                name = "tokens.txt",
                url = "$PARAKEET/tokens.txt",
                sha256 = "d58544679ea4bc6ac563d1f545eb7d474bd6cfa467f0a6e2c1dc1c7d37e3c35d",
                size = 93_939,
            ),
        ),
        source =
            "https://huggingface.co/csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8",
        creditEn = "NVIDIA, converted to ONNX by the sherpa-onnx project (k2-fsa)",
    )

    // Mesmo modelo da entrada acima, convertido para CoreML.
    private const val PARAKEET_COREML_SOURCE =
        "https://huggingface.co/FluidInference/parakeet-tdt-0.6b-v3-coreml"
    /**
     * Pinned to one commit, so every `sha256` and `size` below describes that exact revision.
     * Changing the hash means updating all nineteen entries together.
     */
    private const val PARAKEET_COREML =
        "$PARAKEET_COREML_SOURCE/resolve/7dd20fe6b1797d35f5e3307e8b1732d9a178edfe"

    /**
     * Each name is the path that follows the revision segment of its url, including the .mlmodelc
     * bundle directory, for example Encoder_v2.mlmodelc/weights/weight.bin. A new file therefore
     * needs a name and a url that end in the same suffix. Four bundles (Preprocessor, Encoder_v2,
     * Decoder, JointDecisionv3) plus parakeet_vocab.json at the root make up the entry. The
     * encoder weights, at 594,211,328 bytes, account for nearly all of the download.
     */
    val parakeetCoreMl = ModelAsset(
        kind = ModelKind.STT,
        name = "parakeet-tdt-0.6b-v3-coreml",
        displayName = "Parakeet TDT 0.6B v3",
        license = "CC-BY-4.0",
        credit = "NVIDIA, convertido para o CoreML pela FluidInference",
        files = listOf(
            ModelFile(
                name = "Preprocessor.mlmodelc/analytics/coremldata.bin",
                url = "$PARAKEET_COREML/Preprocessor.mlmodelc/analytics/coremldata.bin",
                sha256 = "c9beeb989c8d66f8be11df59bc6df277ec76cee404f6865b46243835ef562f6d",
                size = 243,
            ),
            ModelFile(
                name = "Preprocessor.mlmodelc/coremldata.bin",
                url = "$PARAKEET_COREML/Preprocessor.mlmodelc/coremldata.bin",
                sha256 = "dbde3f2300842c1fd51ef3ff948a0bcffe65ffd2dca10707f2509f32c1d65b1d",
                size = 486,
            ),
            ModelFile(
                name = "Preprocessor.mlmodelc/metadata.json",
                url = "$PARAKEET_COREML/Preprocessor.mlmodelc/metadata.json",
                sha256 = "2a98699e22d279dd37fa1d238aeb1c6db1df0d6fad687775324157689d8f3acf",
                size = 2_841,
            ),
            ModelFile(
                name = "Preprocessor.mlmodelc/model.mil",
                url = "$PARAKEET_COREML/Preprocessor.mlmodelc/model.mil",
                sha256 = "4b8518a956450fec57f06c2a21bdffc26973f7f1fa6842fb38fe917f896b6b93",
                size = 28_181,
            ),
            ModelFile(
                name = "Preprocessor.mlmodelc/weights/weight.bin",
                url = "$PARAKEET_COREML/Preprocessor.mlmodelc/weights/weight.bin",
                sha256 = "129b76e3aeafa8afa3ea76d995b964b145fe83700d579f6ff42c4c38fa0968ea",
                size = 491_072,
            ),
            ModelFile(
                name = "Encoder_v2.mlmodelc/analytics/coremldata.bin",
                url = "$PARAKEET_COREML/Encoder_v2.mlmodelc/analytics/coremldata.bin",
                sha256 = "af98d71151609799efbbffc00112fcba4bd91adf0b01135a982c574e91822f9c",
                size = 243,
            ),
            ModelFile(
                name = "Encoder_v2.mlmodelc/coremldata.bin",
                url = "$PARAKEET_COREML/Encoder_v2.mlmodelc/coremldata.bin",
                sha256 = "70628bd4fd25fb554cc0cebc31356723930c885480132bf3ecd1b5dbe71dd0a2",
                size = 478,
            ),
            ModelFile(
                name = "Encoder_v2.mlmodelc/model.mil",
                url = "$PARAKEET_COREML/Encoder_v2.mlmodelc/model.mil",
                sha256 = "abc621390840dd064e6833dc098101706621e47e17119ead904f8c383211dd1d",
                size = 1_002_653,
            ),
            ModelFile(
                name = "Encoder_v2.mlmodelc/weights/weight.bin",
                url = "$PARAKEET_COREML/Encoder_v2.mlmodelc/weights/weight.bin",
                sha256 = "8d2c79e15a4545e08fe3a21fe741e42b8bf24329db81de8fdfacd92388ea5a66",
                size = 594_211_328,
            ),
            ModelFile(
                name = "Decoder.mlmodelc/analytics/coremldata.bin",
                url = "$PARAKEET_COREML/Decoder.mlmodelc/analytics/coremldata.bin",
                sha256 = "4238c4e81ecd0dc94bd7dfbb60f7e2cc824107c1ffe0387b8607b72833dba350",
                size = 243,
            ),
            ModelFile(
                name = "Decoder.mlmodelc/coremldata.bin",
                url = "$PARAKEET_COREML/Decoder.mlmodelc/coremldata.bin",
                sha256 = "18647af085d87bd8f3121c8a9b4d4564c1ede038dab63d295b4e745cf2d7fb99",
                size = 554,
            ),
            ModelFile(
                name = "Decoder.mlmodelc/metadata.json",
                url = "$PARAKEET_COREML/Decoder.mlmodelc/metadata.json",
                sha256 = "a39e93cd8371b8ded92635c7804fcd0590f0d1dd9415c6d19a0484be073077d9",
                size = 3_427,
            ),
            ModelFile(
                name = "Decoder.mlmodelc/model.mil",
                url = "$PARAKEET_COREML/Decoder.mlmodelc/model.mil",
                sha256 = "ef2a0a281695398a62fde86ac269c68f73d5b578d7ed3b31f2ba91a2d1ea1f35",
                size = 13_110,
            ),
            ModelFile(
                name = "Decoder.mlmodelc/weights/weight.bin",
                url = "$PARAKEET_COREML/Decoder.mlmodelc/weights/weight.bin",
                sha256 = "48adf0f0d47c406c8253d4f7fef967436a39da14f5a65e66d5a4b407be355d41",
                size = 23_604_992,
            ),
            ModelFile(
                name = "JointDecisionv3.mlmodelc/analytics/coremldata.bin",
                url = "$PARAKEET_COREML/JointDecisionv3.mlmodelc/analytics/coremldata.bin",
                sha256 = "26def4bf73dd56d29dee21c8ef97cb8969e62f6120ed1adc91e46828e2737b6c",
                size = 243,
            ),
            ModelFile(
                name = "JointDecisionv3.mlmodelc/coremldata.bin",
                url = "$PARAKEET_COREML/JointDecisionv3.mlmodelc/coremldata.bin",
                sha256 = "f5fc08b741400f0088492c9e839418b1e18522f19cba28d361dd030c5f398342",
                size = 521,
            ),
            ModelFile(
                name = "JointDecisionv3.mlmodelc/metadata.json",
                url = "$PARAKEET_COREML/JointDecisionv3.mlmodelc/metadata.json",
                sha256 = "d9307211b9a37e0f0ac260c7660b1571a3de25841035cfdf9b58fd40425f890f",
                size = 3_453,
            ),
            ModelFile(
                name = "JointDecisionv3.mlmodelc/model.mil",
                url = "$PARAKEET_COREML/JointDecisionv3.mlmodelc/model.mil",
                sha256 = "be60732943389a047175111a83f8839f3eb39d4803adafa828a0871b2f39818d",
                size = 11_775,
            ),
            ModelFile(
                name = "JointDecisionv3.mlmodelc/weights/weight.bin",
                url = "$PARAKEET_COREML/JointDecisionv3.mlmodelc/weights/weight.bin",
                sha256 = "4e0e63d840032f7f07ddb1d64446051166281e5491bf22da8a945c41f6eedb3e",
                size = 12_642_764,
            ),
            ModelFile(
                name = "parakeet_vocab.json",
                url = "$PARAKEET_COREML/parakeet_vocab.json",
                sha256 = "7ec60e05f1b24480736ec0eed40900f4626bce1fa9a60fd700ec7e2a59198735",
                size = 151_122,
            ),
        ),
        source = PARAKEET_COREML_SOURCE,
        creditEn = "NVIDIA, converted to CoreML by FluidInference",
    )

    /**
     * A single file from the asr-models release tag, built from SHERPA. No creditEn argument is
     * passed, so ModelAsset's default for that parameter applies. The same instance is placed in
     * onnx, apple and system, so the distinct() in retired reduces its two appearances to one
     * entry.
     */
    val silero = ModelAsset(
        kind = ModelKind.VAD,
        name = "silero-vad-v5",
        displayName = "Silero VAD v5",
        license = "MIT",
        credit = "Silero Team",
        files = listOf(
            ModelFile(
                name = "silero_vad_v5.onnx",
                url = "$SHERPA/asr-models/silero_vad_v5.onnx",
                sha256 = "6b99cbfd39246b6706f98ec13c7c50c6b299181f2474fa05cbc8046acc274396",
                size = 2_313_101,
            ),
        ),
        source = "https://github.com/k2-fsa/sherpa-onnx/releases/tag/asr-models",
    )

    /**
     * The download URL and `source` use the same release tag path. Keep the two in step when
     * the tag changes.
     */
    val titanet = ModelAsset(
        kind = ModelKind.SPEAKER,
        name = "titanet-small",
        displayName = "TitaNet small",
        license = "Apache-2.0",
        credit = "NVIDIA NeMo, convertido para ONNX pelo projeto sherpa-onnx (k2-fsa)",
        files = listOf(
            ModelFile(
                name = "nemo_en_titanet_small.onnx",
                url = "$SHERPA/speaker-recongition-models/nemo_en_titanet_small.onnx",
                sha256 = "ad4a1802485d8b34c722d2a9d04249662f2ece5d28a7a039063ca22f515a789e",
                size = 40_257_283,
            ),
        ),
        source = "https://github.com/k2-fsa/sherpa-onnx/releases/tag/speaker-recongition-models",
        creditEn = "NVIDIA NeMo, converted to ONNX by the sherpa-onnx project (k2-fsa)",
    )

    /** Os artefatos de voz com o STT em ONNX. */
    val onnx = SpeechCatalog(
        transcription = parakeet,
        vad = silero,
        speakers = titanet,
    )

    /** A mesma base com o STT em CoreML (parakeetCoreMl). */
    val apple = SpeechCatalog(
        transcription = parakeetCoreMl,
        vad = silero,
        speakers = titanet,
    )

    /** Sem STT próprio: só VAD e locutor; a transcrição fica com o motor do sistema. */
    val system = SpeechCatalog(
        transcription = null,
        vad = silero,
        speakers = titanet,
    )

    /** Conforme o host: com CoreML (macOS) o catálogo Apple, senão o ONNX. */
    val current: SpeechCatalog = if (coreMlTranscription) apple else onnx

    /**
     * This is a stored value copied from current at initialization, not a getter, and the same
     * holds for the four lists below. They always reflect the host's catalog, even when the APPLE
     * engine is in use, for which catalog() returns system instead.
     */
    val required: List<ModelAsset> = current.required

    /**
     * It is read from current once, in the same way as required, so a caller that switches engines
     * at run time must go through catalog() to see the lists for that engine.
     */
    val optional: List<ModelAsset> = current.optional

    /**
     * retired does not use this list. It combines onnx.all and apple.all directly, so the catalog
     * not chosen for this host still counts toward it.
     */
    val all: List<ModelAsset> = current.all

    /**
     * This is fixed at initialization like the lists above, so on macOS it comes from apple and
     * elsewhere from onnx.
     */
    val bundled: List<ModelAsset> = current.bundled

    /**
     * retired subtracts this list as a set. On macOS current is apple, so a retired asset is any
     * member of onnx.all or apple.all that is not among apple's downloads. On other hosts the same
     * rule uses onnx's downloads. The ONNX and CoreML transcription assets are distinct objects,
     * so at most one of them can be in downloads. Silero and titanet appear once in the union and
     * drop out if they are downloaded.
     */
    val downloads: List<ModelAsset> = current.downloads

    /** Artefatos de qualquer catálogo que não estão entre os downloads deste host. */
    val retired: List<ModelAsset> = (onnx.all + apple.all).distinct() - downloads.toSet()

    /** Os idiomas do motor do sistema, cada um com o nome no idioma do app. */
    val appleLanguages: List<Pair<String, String>>
        get() = SpeechLocale.all.map { it to TranscriptionStrings.language(it) }

    /** Se o modelo do sistema para [locale] já está no Mac; sem a biblioteca do macOS, nunca está. */
    fun isAppleDownloaded(locale: String): Boolean =
        MacSystemSpeech().status(locale) == SystemSpeechStatus.INSTALLED

    /** O idioma de uma tag de locale, como o sistema o registra: "pt" para "pt-BR". */
    fun languageCode(locale: String): String = locale.substringBefore('-')

    /** O catálogo de cada motor: o motor APPLE usa o STT do sistema. */
    fun catalog(engine: TranscriptionEngineKind): SpeechCatalog =
        if (engine == TranscriptionEngineKind.APPLE) system else current
}
