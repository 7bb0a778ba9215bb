package com.dralevo.aparte.core.assets

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

// Registro de modelos já baixados e verificados (installed.json na raiz dos
// modelos).
//
// O registro guarda o sha256 contra o qual cada arquivo foi auditado, junto com
// o tamanho e o carimbo de modificação do disco no momento dessa auditoria: um
// arquivo é aceito enquanto bater com o registro e com o sha256 do manifesto.
class InstalledModels(private val locator: ModelLocator) {
    private val registry: File get() = File(locator.root, FILE)

    @Synchronized
    fun verified(asset: ModelAsset, model: ModelFile): Boolean {
        val target = locator.file(asset, model.name)
        val entry = read()[key(asset, model)] as? JsonObject ?: return false
        return target.isFile &&
            entry["sha256"]?.jsonPrimitive?.content == model.sha256 &&
            entry["size"]?.jsonPrimitive?.long == target.length() &&
            entry["modified"]?.jsonPrimitive?.long == target.lastModified()
    }

    @Synchronized
    fun record(asset: ModelAsset, model: ModelFile) {
        val target = locator.file(asset, model.name)
        val entries = read().toMutableMap()
        entries[key(asset, model)] = buildJsonObject {
            put("sha256", model.sha256)
            put("size", target.length())
            put("modified", target.lastModified())
        }
        write(JsonObject(entries))
    }

    // Grava num .tmp e troca o registro de forma atômica.
    private fun write(entries: JsonObject) {
        // The .tmp sits beside the registry, so the move stays on one filesystem and readers see
        // either the old or the new file.
        registry.parentFile.mkdirs()
        val tmp = File("${registry.path}.tmp")
        tmp.writeText(json.encodeToString(JsonObject.serializer(), entries))
        Files.move(
            tmp.toPath(), registry.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }

    @Synchronized
    fun forget(asset: ModelAsset, model: ModelFile) {
        val entries = read()
        // Nothing is rewritten when the entry is already absent.
        if (key(asset, model) !in entries) return
        write(JsonObject(entries - key(asset, model)))
    }

    /** Notes a system speech language as placed; it stays until the registry is erased. */
    @Synchronized
    fun register(language: String) {
        val entries = read()
        if (SYSTEM + language !in entries) write(JsonObject(entries + (SYSTEM + language to JsonObject(emptyMap()))))
    }

    /** Drops the entries whose file is on neither tree any more; system languages stay. */
    @Synchronized
    fun compact() {
        val entries = read()
        val kept = entries.filterKeys { key ->
            key.startsWith(SYSTEM) || listOfNotNull(locator.root, locator.bundled).any { File(it, key).isFile }
        }
        if (kept.size < entries.size) write(JsonObject(kept))
    }

    /**
     * A missing or malformed registry reads as empty, so every file counts as unverified.
     */
    private fun read(): JsonObject = runCatching {
        json.parseToJsonElement(registry.readText()).jsonObject
    }.getOrDefault(JsonObject(emptyMap()))

    private fun key(asset: ModelAsset, model: ModelFile): String =
        "${asset.kind.folder}/${asset.name}/${model.name}"

    companion object {
        const val FILE = "installed.json"

        /** Key prefix of the system speech languages. */
        private const val SYSTEM = "system/"

        private val json = Json { prettyPrint = true }
    }
}
