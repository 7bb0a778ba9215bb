package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.feature.settings.DataFolder
import java.awt.Desktop

/** The data folder as Settings → Data shows it: its path, the database's size, and the folder opened in the file manager. */
internal class DesktopDataFolder(private val directories: AppDirectories) : DataFolder {
    override val path: String get() = directories.data.path

    override fun databaseBytes(): Long = directories.database.length()

    override fun reveal() {
        runCatching { Desktop.getDesktop().open(directories.data) }
    }
}
