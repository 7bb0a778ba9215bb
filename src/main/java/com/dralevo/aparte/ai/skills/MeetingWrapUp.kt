/*
 * Starts the built-in wrap-up skills for a meeting when the wrap-up setting is on and the meeting
 * has segments. Each skill with no existing assistant message gets a model target, resolved from
 * its own setting, the global default and the stored connections. The engine then creates that
 * skill's message in sequence and runs it in a child coroutine.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.analytics.SkillTrigger
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MeetingWrapUp(
    private val engine: SkillEngine,
    private val meetings: MeetingRepository,
    private val assistant: AssistantRepository,
    private val connections: ConnectionRepository,
    private val settings: SettingsStore,
    private val skills: SkillSource = BuiltInSkills.source,
) {
    /**
     * Runs the wrap-up skills for a meeting. Returns the ids of skills that were
     * started; empty when wrap-up is off or there is nothing to work from.
     */
    suspend fun run(meetingId: MeetingId): List<String> {
        if (!AssistantSettings.wrapUp(settings.get("assistant.wrap_up"))) return emptyList()
        if (meetings.meeting(meetingId) == null) return emptyList()
        val segments = meetings.segments(meetingId)
        if (segments.isEmpty()) return emptyList()

        val stored = connections.connections()
        val options = ModelSettings.options(stored)
        val global = ModelChoice.parse(settings.get("model.default"))
        // Only the current snapshot of messages is read, so a skill that already has a message for
        // this meeting is never started again by a later call.
        val already = assistant.observeMessages(meetingId).first().map { it.skillId }.toSet()
        val started = mutableListOf<String>()

        coroutineScope {
            for (skillId in BuiltInSkills.WRAP_UP.filterNot(already::contains)) {
                val skill = skills.skill(skillId) ?: continue
                val own = ModelChoice.parse(settings.get(ModelSettings.skill(skillId)))
                // A skill with no resolvable target is skipped and left out of the returned ids.
                val target = ModelSettings.resolve(stored, options, own, global)?.target ?: continue
                if (!target.connection.accepted) continue
                val message = engine.start(
                    skill = skill,
                    meetingId = meetingId,
                    target = target,
                    anchorMs = SkillEngine.END,
                    trigger = SkillTrigger.WRAP_UP,
                )
                // The id is added only after start returns, before its run is launched.
                started += skillId
                launch { engine.run(message, skill, target) }
            }
        }
        // coroutineScope waits for every launched run, so this returns only after all of them
        // finish.
        return started
    }
}
