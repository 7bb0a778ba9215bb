package com.dralevo.aparte.core.assets

import com.dralevo.aparte.core.common.localized

/** One downloadable bundle of model files. */
data class ModelAsset(
    /** Category of the model; selects its install folder. */
    val kind: ModelKind,
    /** On-disk name; part of the installed path. */
    val name: String,
    val displayName: String,
    val license: String,
    val credit: String,
    val files: List<ModelFile>,
    /** Download source URL. */
    val source: String,
    /** English companion of [credit]; falls back to [credit] when absent. */
    val creditEn: String? = null,
) {
    /** Total download size in bytes. */
    val size: Long get() = files.sumOf { it.size }

    /** Source without its `https://` scheme. */
    val sourceLabel: String get() = source.removePrefix("https://")

    /** Credit line in the active locale. */
    val localizedCredit: String get() = localized(credit, creditEn ?: credit)
}
