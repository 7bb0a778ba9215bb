package com.dralevo.aparte.core.storage

/**
 * Turns picked files into imported pages.
 */
interface PageImports {
    /** Whether a file can be imported. */
    fun accepts(path: String): Boolean

    /**
     * The imported pages go under groupId; null leaves them unfiled.
     */
    suspend fun import_(paths: List<String>, groupId: Long?): List<ImportedPage>
}
