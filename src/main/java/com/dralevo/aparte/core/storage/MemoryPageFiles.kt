package com.dralevo.aparte.core.storage

/**
 * A [PageFiles] kept in memory, for as long as this process lives.
 */
class MemoryPageFiles : PageFiles {
    private val mutableFiles: MutableMap<String, String> = LinkedHashMap()
    /**
     * A read-only view of the live map, so later writes show through, with names in first-write
     * order.
     */
    val files: Map<String, String> get() = mutableFiles

    override fun read(name: String): String? = mutableFiles[name]

    override fun write(name: String, text: String) {
        mutableFiles[name] = text
    }

    override fun delete(name: String) {
        mutableFiles.remove(name)
    }

    override fun clear() { mutableFiles.clear() }
}
