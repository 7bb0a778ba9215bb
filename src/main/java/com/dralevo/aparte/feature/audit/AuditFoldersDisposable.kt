/*
 * Stops the folder browser on Compose effect disposal; a null browser makes disposal do nothing.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.runtime.DisposableEffectResult

class AuditFoldersDisposable(private val folders: FolderMemoryBrowser?) : DisposableEffectResult {
    override fun dispose() { folders?.stop() }
}
