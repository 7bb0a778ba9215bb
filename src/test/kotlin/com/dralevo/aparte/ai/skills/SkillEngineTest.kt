/*
 * Runs the built-in English summary skill through SkillEngine against the world's local server.
 * start creates the assistant message and returns its id, and run fills that message. The test
 * then checks that the message is DONE with text, and that the meeting has exactly one egress
 * record, carrying the summary skill's id.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.storage.AssistantStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class SkillEngineTest {
    @Test
    fun `a skill runs against the local server and its answer is stored and metered`() = runBlocking {
        AiWorld().use { world ->
            val target = world.connect()
            val meeting = world.meeting()
            val engine = SkillEngine(world.meetings, world.store, world.store, world.providers, world.clock, world.format)
            val skill = BuiltInSkills.source.skill(BuiltInSkills.SUMMARY, AppLanguage.EN)!!

            val id = engine.start(skill, meeting, target, SkillEngine.END)
            engine.run(id, skill, target)

            val message = world.store.message(id)!!
            // message.error is shown as the failure text if the status is not DONE.
            assertEquals(AssistantStatus.DONE, message.status, message.error)
            assertTrue(message.text.isNotBlank())
            // Metering writes one egress record per call, tagged with the skill's id.
            assertEquals(listOf(BuiltInSkills.SUMMARY), world.store.observeMeeting(meeting).first().map { it.skillId })
        }
    }
}
