/*
 * Declares access to named texts; read returns all as a name-to-text map.
 */
package com.dralevo.aparte.ai.skills

interface FileFolder {
    fun read(): Map<String, String>
    fun write(name: String, text: String)
    fun delete(name: String)
    fun clear()
}
