package com.dralevo.aparte.core.assets

import kotlinx.coroutines.flow.StateFlow

/** Owns model download/install. */
interface ModelInstaller {
    val assets: List<ModelAsset>
    /**
     * Observable install state; check() gives a one-off value without starting a download.
     */
    val state: StateFlow<InstallState>

    /** Current install state without starting a download. */
    suspend fun check(): InstallState

    /**
     * Verify model files against their SHA-256. Returns the paths of files
     * whose checksum does not match (empty = all verify).
     */
    suspend fun verify(): List<String>

    /** Start or resume installing missing models. */
    fun start()

    /**
     * Stops an ongoing install; a later start() resumes it.
     */
    fun pause()
    suspend fun remove()

    /** Free space on the models volume. */
    fun freeBytes(): Long

    /** Total bytes currently used by the models directory. */
    fun usedBytes(): Long

    /** True once [asset] is installed. */
    fun installed(asset: ModelAsset): Boolean

    /** Activate [assets] for recording. */
    fun use(assets: List<ModelAsset>)

    /** Records the system speech model of [language] as placed, beside the downloaded models. */
    fun registerAppleLanguage(language: String)

    /** Drops the install record's entries whose files are gone. */
    fun compact()
}
