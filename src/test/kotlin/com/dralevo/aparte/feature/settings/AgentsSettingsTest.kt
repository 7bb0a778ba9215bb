/*
 * Tests AgentsPresenter through the whole life of one agent: a failed save with no name, creation,
 * turning it off and on, a rename, and deletion. Edits go through the editing draft, which change
 * replaces with a copy, and each step waits on the presenter's state, because saves finish
 * asynchronously.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.AgentProblem
import com.dralevo.aparte.ai.skills.BuiltInSkills
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class AgentsSettingsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `an agent is created, switched off and on, edited and deleted`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            val agents = AgentsPresenter(w.agents, w.store, BuiltInSkills.source, w.clock, w.scope)
            agents.startNew()
            // Saving a new draft with no name does not save it; the draft stays open and lists
            // NAME_EMPTY among its problems.
            agents.save()
            assertTrue(AgentProblem.NAME_EMPTY in agents.state.value.editing!!.problems)
            agents.change(agents.state.value.editing!!.copy(name = "Coach", instructions = "Answer in one line.", command = "/coach"))
            agents.save()
            // A save that succeeds closes the editor and lists the single new agent.
            val created = agents.state.await { it.editing == null && it.agents.isNotEmpty() }.agents.single().agent
            assertEquals("/coach", created.command)

            agents.setEnabled(created, false)
            agents.state.await { it.agents.single().agent.enabled == false }
            agents.setEnabled(created, true)
            agents.state.await { it.agents.single().agent.enabled }

            agents.startEdit(created)
            agents.change(agents.state.value.editing!!.copy(name = "Mentor"))
            agents.save()
            // Editing keeps the same agent, so the list still holds one entry, now renamed.
            assertEquals("Mentor", agents.state.await { it.editing == null && it.agents.single().agent.name == "Mentor" }.agents.single().agent.name)

            agents.startDelete(agents.state.value.agents.single().agent)
            agents.delete()
            // Deletion clears both the list and the pending deletion.
            agents.state.await { it.agents.isEmpty() && it.deleting == null }
        }
    }
}
