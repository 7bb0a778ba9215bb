package com.dralevo.aparte.core.assets

import java.io.File

/**
 * Where models live on disk. Downloads go under [root]; an asset whose files
 * are all present under [bundled] is read from there instead.
 */
class ModelLocator(val root: File, val bundled: File? = null) {
    /** This locator without the bundled tree, i.e. the download location only. */
    val downloads: ModelLocator get() = if (bundled == null) this else ModelLocator(root)

    /** True when every file of [asset] is present in the bundled tree. */
    fun bundles(asset: ModelAsset): Boolean =
        bundled != null && asset.files.all { File(File(bundled, path(asset)), it.name).isFile }

    /** Directory containing [asset]'s files — bundle tree when installed, downloaded root otherwise. */
    fun directory(asset: ModelAsset): File = if (bundles(asset)) File(bundled, path(asset)) else File(root, path(asset))

    /** Path to a named file inside [asset] (its first file by default). */
    fun file(asset: ModelAsset, name: String = asset.files.first().name): File = File(directory(asset), name)

    /** Missing/empty model files for [assets], as paths (empty = ready). */
    fun missing(assets: List<ModelAsset> = SpeechModels.required): List<String> =
        assets.flatMap { asset ->
            asset.files
                .map { file(asset, it.name) }
                .filterNot { it.isFile && it.length() > 0 }
                .map(File::getPath)
        }

    /**
     * Same relative path under both trees, so bundles() and directory() agree; e.g. an STT asset
     * named "small" maps to "stt/small".
     */
    private fun path(asset: ModelAsset) = "${asset.kind.folder}/${asset.name}"

    companion object {
        /** JVM property carrying the models root. */
        const val PROPERTY = "aparte.models.dir"

        /** JVM property carrying the pre-extracted model bundle. */
        const val BUNDLED_PROPERTY = "aparte.bundled.models.dir"

        /**
         * Resolve the models root from the `aparte.models.dir` property if
         * set and not blank, else [default]; the bundled tree comes from
         * `aparte.bundled.models.dir` when set and not blank.
         */
        fun fromSystem(default: File): ModelLocator {
            // A blank property falls back to default instead of becoming a path.
            val root = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.let(::File) ?: default
            // There is no default bundle, so if this is unset or blank every asset resolves under
            // root.
            val bundled = System.getProperty(BUNDLED_PROPERTY)?.takeIf { it.isNotBlank() }?.let(::File)
            // Neither directory is created or checked for existence here.
            return ModelLocator(root, bundled)
        }
    }
}
