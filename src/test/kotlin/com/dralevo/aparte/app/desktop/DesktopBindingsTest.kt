package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.app.desktop.DesktopRig.Companion.eventually
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.stop
import com.dralevo.aparte.core.assets.ModelInstaller
import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.assets.SpeechModels
import com.dralevo.aparte.core.flags.FeatureFlag
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.notes.NoteLinks
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DesktopBindingsTest {
    @TempDir
    lateinit var root: File

    @Test
    fun aMeetingFiledIntoAPageLeavesTheLibraryListAndComesBackWhenThePageGoes() {
        val koin = DesktopRig(root).start()
        val meetings = koin.get<MeetingRepository>()
        val pages = koin.get<PageRepository>()
        val library = koin.get<LibraryPresenter>()
        val now = System.currentTimeMillis()
        val id = runBlocking {
            meetings.create(now - 60_000, LanguageHint.EN, "Standup", status = MeetingStatus.DONE)
        }
        eventually("the meeting listed") { library.state.value.row(id) != null }
        val uid = runBlocking { meetings.uid(id) }!!
        val page = runBlocking { pages.create("Week", PageKind.PLAIN, null, NoteLinks.embed("Standup", uid) + "\n", now) }!!
        eventually("the meeting filed into Notes") { library.state.value.loaded && library.state.value.row(id) == null }
        runBlocking { pages.delete(page.id) }
        eventually("the meeting back") { library.state.value.row(id) != null }
        stop(koin)
    }

    @Test
    fun verifyingAndRemovingTheSpeechModelsLeavesTheBundledTreeAlone() {
        val bundled = File(root, "bundled")
        val model = SpeechModels.downloads.first()
        val files = model.files.map { File(bundled, "${model.kind.folder}/${model.name}/${it.name}") }
        files.forEach { it.parentFile.mkdirs(); it.writeText("placeholder") }
        System.setProperty(ModelLocator.BUNDLED_PROPERTY, bundled.path)
        try {
            val koin = DesktopRig(File(root, "data")).start()
            val installer = koin.get<ModelInstaller>()
            runBlocking { installer.verify(); installer.remove() }
            assertTrue(files.all { it.isFile })
            stop(koin)
        } finally {
            System.clearProperty(ModelLocator.BUNDLED_PROPERTY)
        }
    }

    @Test
    fun theStoreBuildsFlagsTakeALocalOverrideAndKeepTheStoreDefaultsOtherwise() {
        System.setProperty("aparte.${FeatureFlag.CALENDAR.key}", "true")
        try {
            val koin = DesktopRig(root).start()
            val flags = koin.get<FeatureFlags>()
            assertTrue(flags.enabled(FeatureFlag.CALENDAR))
            assertFalse(flags.enabled(FeatureFlag.VOICE_RECOGNITION))
            stop(koin)
        } finally {
            System.clearProperty("aparte.${FeatureFlag.CALENDAR.key}")
        }
    }
}
