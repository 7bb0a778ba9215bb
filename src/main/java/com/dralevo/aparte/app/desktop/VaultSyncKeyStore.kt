package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.vault.DataVault
import com.dralevo.aparte.core.secrets.vault.KeyWrap
import com.dralevo.aparte.core.sync.SyncKeyState
import com.dralevo.aparte.core.sync.SyncKeyStore
import java.util.Base64

/**
 * The desktop's [SyncKeyStore]: the sync key state lives as one blob in the vault slot
 * [SLOT], wrapped under the vault DEK.
 *
 * The blob holds one `name=value` line per field; byte fields are Base64. A missing or
 * unreadable blob loads as an empty [SyncKeyState].
 */
internal class VaultSyncKeyStore(
    private val vault: DataVault,
    private val dek: ByteArray,
) : SyncKeyStore {

    override fun load(): SyncKeyState {
        // A missing blob, or any failure reading the slots, loads as an empty state instead of
        // throwing.
        val blob = runCatching { vault.slots()[SLOT] }.getOrNull() ?: return SyncKeyState()
        // A wrong DEK or a corrupt blob also loads as empty state.
        val text = runCatching { KeyWrap.unwrap(blob, dek, SLOT).decodeToString() }.getOrNull()
            ?: return SyncKeyState()
        // Lines without '=' are skipped. Splitting at the first '=' keeps Base64 padding in the
        // value. If a name repeats, the last line wins.
        val fields = text.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val dec = Base64.getDecoder()
        // An empty value reads as null, and a flag is true only for exactly "1".
        return SyncKeyState(
            key = fields["key"]?.takeIf { it.isNotEmpty() }?.let { dec.decode(it) },
            sealing = fields["sealing"] == "1",
            wrapped = fields["wrapped"]?.takeIf { it.isNotEmpty() },
            upload = fields["upload"] == "1",
            delete = fields["delete"] == "1",
            systemFields = fields["system"]?.takeIf { it.isNotEmpty() }?.let { dec.decode(it) },
            remote = fields["remote"]?.takeIf { it.isNotEmpty() },
            rekey = fields["rekey"] == "1",
        )
    }

    override fun save(state: SyncKeyState) {
        val enc = Base64.getEncoder()
        // Null fields are written as empty values, so `load` reads them back as null.
        val text = listOf(
            "key=${state.key?.let { enc.encodeToString(it) } ?: ""}",
            "sealing=${if (state.sealing) "1" else "0"}",
            "wrapped=${state.wrapped ?: ""}",
            "upload=${if (state.upload) "1" else "0"}",
            "delete=${if (state.delete) "1" else "0"}",
            "system=${state.systemFields?.let { enc.encodeToString(it) } ?: ""}",
            "remote=${state.remote ?: ""}",
            "rekey=${if (state.rekey) "1" else "0"}",
        ).joinToString("\n")
        // The whole state is rewritten as one blob on every save.
        vault.mark(SLOT, KeyWrap.wrap(text.encodeToByteArray(), dek, SLOT))
    }

    private companion object {
        const val SLOT = "sync" // vault slot name
    }
}
