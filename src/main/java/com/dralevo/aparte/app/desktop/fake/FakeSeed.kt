package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.app.desktop.AppScope
import com.dralevo.aparte.app.desktop.DataOpened
import com.dralevo.aparte.app.desktop.DataOpening
import com.dralevo.aparte.app.desktop.desktopModule
import com.dralevo.aparte.app.desktop.sharedModules
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.secrets.vault.FolderDeviceKeys
import app.cash.sqldelight.db.SqlDriver
import java.io.File
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.koin.dsl.koinApplication
import kotlin.system.exitProcess

object FakeSeed {
    /** Opens the fake data folder, seeds it with [script] and closes everything again. */
    fun run(
        directories: AppDirectories,
        language: AppLanguage,
        now: Long = System.currentTimeMillis(),
        script: FakeScript = FakeContent.script,
    ): FakeSeedReport {
        // Device keys are kept in a folder of their own inside the fake data; the callback always answers false.
        val opened = DataOpening(directories, FolderDeviceKeys(File(directories.data, "fake-keys")), { _, _, _ -> false }).open()
        // Any outcome other than Ready stops here, before Koin is started.
        val protection =
            (opened as? DataOpened.Ready)?.protection
                ?: error("the fake data folder ${directories.data} did not open")
        val koin = koinApplication { modules(sharedModules + desktopModule(directories, false, protection, true)) }.koin
        return try {
            // Seeding runs with the chosen language as the current one.
            Language.using(language) {
                runBlocking { FakeSeeder(koin, language, now).seed(script) }
            }
        } finally {
            // App scope jobs are cancelled and awaited before the driver is closed, so no running
            // work touches a closed database.
            runBlocking {
                koin.get<AppScope>()
                    .let { scope ->
                        scope.scope.coroutineContext.job.cancelAndJoin()
                        scope.ui.coroutineContext.job.cancelAndJoin()
                    }
            }
            // The driver is closed only after the jobs have finished, and Koin is closed last.
            koin.get<SqlDriver>()
                .close()
            koin.close()
        }
    }
}

fun main(args: Array<String>) {
    // The first argument picks the language; without a known one it falls back to PT_BR.
    val language = FakeMode.language(args.firstOrNull()) ?: AppLanguage.PT_BR
    // This sets the process-wide current language before the directories are resolved and the data
    // is seeded.
    Language.current = language
    val directories = FakeMode.directories()
    val report = FakeSeed.run(directories, language)
    println("fake data (${language.tag}) in ${directories.data}: $report")
    // This ends the process here, whatever threads are still running.
    exitProcess(0)
}
