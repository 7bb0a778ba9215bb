package com.dralevo.aparte.ui.permissions

import com.dralevo.aparte.core.session.PermissionKind
import com.dralevo.aparte.core.session.PermissionState
import com.dralevo.aparte.core.session.PermissionStatus
import com.dralevo.aparte.core.session.SystemAudioCheck

/**
 * State for the Permissions screen. Carries the microphone's system answer plus
 * screen-local flags.
 */
data class PermissionsUiState(
    val microphone: PermissionStatus? = null,
    val systemAudioUsed: Boolean = false,
    val systemAudioHeard: Boolean = false,
    val checking: Boolean = false,
    val checkResult: SystemAudioCheck? = null,
    val revoking: PermissionKind? = null,
    val recording: Boolean = false,
) {
    /** One row per permission kind, ready to render. */
    val rows: List<PermissionRow>
        get() = PermissionKind.entries.map { kind ->
            when (kind) {
                PermissionKind.MICROPHONE -> {
                    // Until the system answers, microphone is null and the row reads UNKNOWN, so
                    // the BLOCKED note appears only after an actual denial.
                    val state = microphone?.let { PermissionState.of(it) } ?: PermissionState.UNKNOWN
                    PermissionRow(
                        kind = kind,
                        state = state,
                        note = PermissionNote.BLOCKED.takeIf { state == PermissionState.DENIED },
                    )
                }
                PermissionKind.SYSTEM_AUDIO -> {
                    // This state comes only from the screen-local used and heard flags, not from
                    // a system answer.
                    val state = PermissionState.systemAudio(
                        systemAudioUsed,
                        systemAudioHeard,
                    )
                    PermissionRow(
                        kind = kind,
                        state = state,
                        checking = checking,
                        // The check result only annotates the row; a granted
                        // row carries no note.
                        note = when (checkResult) {
                            SystemAudioCheck.SILENT -> PermissionNote.SILENT
                            SystemAudioCheck.FAILED -> PermissionNote.CHECK_FAILED
                            else -> null
                        }.takeIf { state != PermissionState.GRANTED },
                    )
                }
            }
        }

    /**
     * rows is a getter, so every call rebuilds all rows. first never throws here, because rows
     * maps over every PermissionKind entry.
     */
    fun row(kind: PermissionKind): PermissionRow = rows.first { it.kind == kind }
}
