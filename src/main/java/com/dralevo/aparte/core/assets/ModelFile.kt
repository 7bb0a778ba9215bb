package com.dralevo.aparte.core.assets

/** One file inside a [ModelAsset]. */
data class ModelFile(
    val name: String,
    /** Download URL. */
    val url: String,
    /** Expected SHA-256. */
    val sha256: String,
    val size: Long,
)
