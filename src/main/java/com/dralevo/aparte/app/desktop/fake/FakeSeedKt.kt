@file:JvmName("FakeSeedKt")

package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import kotlin.system.exitProcess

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
