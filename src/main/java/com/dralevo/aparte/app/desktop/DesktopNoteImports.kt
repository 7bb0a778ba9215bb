package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.storage.PageImports
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.notes.NoteImports
import org.koin.core.scope.Scope

/** Note imports: the accept-check reuses the markdown importer's rules, and accepted paths go to
 *  [LibraryPresenter.importFiles], resolved from [scope] on each import. */
internal class DesktopNoteImports(
    private val markdown: PageImports,
    private val scope: Scope,
) : NoteImports {
    /**
     * Any path the markdown importer rejects is refused here too.
     */
    override fun accepts(path: String): Boolean = markdown.accepts(path)
    override fun import(paths: List<String>, groupId: Long?) {
        // Resolved on each import rather than injected, so the current scope's presenter is used.
        scope.get<LibraryPresenter>().importFiles(paths, groupId)
    }
}
