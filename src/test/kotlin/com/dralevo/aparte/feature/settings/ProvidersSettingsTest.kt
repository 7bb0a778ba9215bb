/*
 * Exercises the providers part of the settings presenter. The first test runs a local
 * OpenAI-compatible server that accepts one key. A draft connection is tested with a wrong key and
 * then the right one, accepted, made the default and removed, and the test checks what each step
 * leaves in the store and the secret store. The second test has no providers. It checks that
 * per-skill model choices are kept only for offered models, that a null choice clears one, and
 * that the speaker-naming switch needs a model.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.openai.OpenAiCompatibleProvider
import com.dralevo.aparte.ai.skills.EngineStrings
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.core.secrets.SecretRef
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import localai.LocalAiServer
import org.junit.jupiter.api.io.TempDir

class ProvidersSettingsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a compatible server is tested, saved, made the default and removed, and a wrong key shows the error`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            LocalAiServer(keys = setOf("right")).use { server ->
                val providers = mapOf(ProviderKind.OPENAI_COMPATIBLE to OpenAiCompatibleProvider(w.secrets, retryDelayMs = 0))
                val settings = SettingsPresenter(w.store, w.store, w.store, w.meetings, w.secrets, providers, w.clock, w.scope)
                settings.startAdd(ProviderSlot.COMPATIBLE)
                // The draft points at the local server's port.
                settings.setBaseUrl("http://127.0.0.1:${server.port}/v1/")
                settings.setKey("wrong")
                settings.test()
                // The server refuses the wrong key, and the draft shows the invalid-key error
                // instead of being saved.
                assertEquals(EngineStrings.INVALID_KEY, settings.state.await { it.draft?.error != null }.draft!!.error)

                settings.setKey("right")
                settings.test()
                // With the right key, the test lists the models the server offers, here only
                // local-model.
                assertEquals(listOf("local-model"), settings.state.await { it.draft?.tested == true }.draft!!.models.map { it.id })
                settings.accept()
                val saved = settings.state.await { it.draft == null && it.models.isNotEmpty() }
                val connection = saved.connections.single()
                // The connection is named by the host and port of its base URL.
                assertEquals("127.0.0.1:${server.port}", connection.displayName)
                // The key is kept in the secret store under the connection's secret reference.
                assertEquals("right", w.secrets.get(SecretRef(connection.secretRef)))

                settings.setDefaultModel(connection.id, "local-model")
                val choice = ModelChoice(connection.id, "local-model")
                // The default is written asynchronously, so the stored value is awaited in its
                // string form rather than read at once.
                assertEquals(choice.value, withTimeout(10_000) { w.store.observe("model.default").first { it != null } })
                assertEquals(choice, settings.state.value.defaultModel)

                // Removal asks first; confirmRemove does the removal.
                settings.startRemove(connection.id)
                settings.confirmRemove()
                settings.state.await { it.connections.isEmpty() && it.models.isEmpty() }
                // With no consented connection left, naming speakers is switched off; that is the last step.
                withTimeout(10_000) { w.store.observe("names.ai").first { it == "false" } }
                // Removing the connection deletes its key and clears the stored default model.
                assertNull(w.secrets.get(SecretRef(connection.secretRef)))
                assertNull(w.store.get("model.default"))
            }
        }
    }

    @Test
    fun `skills, names and fixes take their own model or the default, and names and the wrap-up are switched`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            val settings = SettingsPresenter(w.store, w.store, w.store, w.meetings, w.secrets, emptyMap(), w.clock, w.scope)
            // With no model to name speakers with, the switch stays off.
            settings.setNames(true)
            assertFalse(settings.state.value.names)
            val connection = w.connection()
            val choice = ModelChoice(connection.id, "local-model")
            val skill = settings.skills.skills().first().id
            settings.state.await { it.models.isNotEmpty() }
            for (id in listOf(skill, "speaker-names", "sentence-fix")) settings.setSkillModel(id, choice)
            // local-model is offered and not-offered is not, so this choice is ignored and the
            // skill keeps local-model, as the check below shows.
            settings.setSkillModel(skill, ModelChoice(connection.id, "not-offered"))
            settings.setNames(true)
            settings.setWrapUp(false)
            // The three ids are the first skill, speaker names and sentence fixes, each holding
            // the same choice.
            val set = settings.state.await { it.skillModels.size == 3 && it.names && !it.wrapUp }
            assertEquals(choice, set.skillModels[skill])
            // The wrap-up switch is stored as the string false.
            assertEquals("false", w.store.get("assistant.wrap_up"))
            // A null choice removes the entry, so that id falls back to the default and leaves the
            // map.
            settings.setSkillModel("sentence-fix", null)
            assertEquals(setOf(skill, "speaker-names"), settings.state.await { it.skillModels.size == 2 }.skillModels.keys)
        }
    }
}
