/*
 * Tests five meeting helpers, all driven by one shared Scripted model that is passed as the
 * OPENAI_COMPATIBLE provider. Its answer is set before each call. test() opens a fresh AiWorld for
 * each test and runs the block with the world as receiver, so connect, meeting, store, meetings,
 * clock and format all resolve to that world. Most tests first feed a well-formed answer and check
 * the result, then feed an answer off the format and check the failure or null.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.storage.AssistantStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Each meeting helper turns a model's answer into its result, and an answer off its format into its failure. */
class MeetingHelpersTest {
    /**
     * The mutable answer is shared by every helper in a test; reassigning it changes what the next
     * call receives.
     */
    private val model = Scripted("")
    private val scripted = mapOf(ProviderKind.OPENAI_COMPATIBLE to model)

    /**
     * use closes the world even when an assertion throws.
     */
    private fun test(block: suspend AiWorld.() -> Unit) = runBlocking { AiWorld().use { it.block() } }

    @Test
    fun `the auto router picks the option the model names`() = test {
        val target = connect()
        val meeting = meeting()
        val router = AutoRouter(meetings, store, scripted, clock, format)
        val options = listOf(RouteOption(7, "When someone asks for a translation"))
        // The model names id 7, which is among the options, so route returns 7L.
        model.answer = """{"agent_id": 7}"""
        assertEquals(7L, router.route(meeting, "Can you translate that?", options, target))
        // Id 9 is not among the options, so route gives null even though the JSON is well formed.
        model.answer = """{"agent_id": 9}"""
        assertNull(router.route(meeting, "Can you translate that?", options, target))
    }

    @Test
    fun `meeting commands run the blocks of the answer and report the unknown ones`() = test {
        val target = connect()
        val meeting = meeting()
        // A runner whose guide lists one command and whose run always reports Done with the call's
        // section argument.
        val runner = object : AppCommandRunner {
            override val guide = "open_settings: opens a settings section"
            override suspend fun run(call: AppCommandCall) = AppCommandResult.Done("Opened ${call.arg("section")}")
        }
        val commands = MeetingCommands(store, meetings, store, scripted, runner, clock, format)
        model.answer = """Opening it. <command name="open_settings" section="privacy"/>"""
        // The result reads as the answer's prose, a blank line, then one bullet for each command.
        // Done gives a ✓ bullet, so "Opening it." becomes "Opening it.\n\n- ✓ Opened privacy".
        assertEquals("Opening it.\n\n- ✓ Opened privacy", store.message(commands.run(meeting, "open privacy", target, 0)!!)!!.text)
        model.answer = """<command name="launch_rockets"/>"""
        // A command the runner does not know becomes a ⚠ bullet with the unknownCommand text; with
        // no prose in the answer, there is no leading paragraph.
        assertEquals("- ⚠ " + MeetingCommandPrompt.unknownCommand("launch_rockets"), store.message(commands.run(meeting, "launch", target, 0)!!)!!.text)
    }

    @Test
    fun `sentence fix suggests the corrected sentence`() = test {
        connect()
        val meeting = meeting(lines = listOf("We approved the budge for the new app."))
        val segment = meetings.segments(meeting).single()
        val fix = SentenceFix(meetings, store, store, store, scripted, clock, format)
        model.answer = """{"text": "We approved the budget for the new app.", "changed": true}"""
        // JSON with the corrected text and changed set to true yields Suggested with that text.
        assertEquals("We approved the budget for the new app.", assertIs<SentenceFixResult.Suggested>(fix.fix(meeting, segment.id, "")).text)
        // A bare word is not the expected JSON object, so the fix fails with INVALID.
        model.answer = "budget"
        assertEquals(SentenceFixResult.Failed(SentenceFixStrings.INVALID), fix.fix(meeting, segment.id, ""))
    }

    @Test
    fun `speaker naming suggests the name a far-end speaker gave`() = test {
        connect()
        val meeting = meeting()
        // The seq of the segment in which the name is spoken; it is sent back as the evidence.
        val said = meetings.segments(meeting).single { "Bruno" in it.text }.seq
        val naming = SpeakerNaming(meetings, store, store, store, scripted, clock, format)
        // P2 in the answer refers to the speaker with ordinal 2, which is checked next.
        model.answer = """{"people": [{"speaker": "P2", "name": "Bruno", "evidence": [$said], "memory": null}]}"""
        // Suggested carries the count of people named, here one.
        assertEquals(SpeakerNamingResult.Suggested(1), naming.run(meeting))
        assertEquals("Bruno", meetings.speakers(meeting.value).single { it.ordinal == 2 }.suggestion?.name)
        val other = meeting()
        // people given as a string instead of a list is off the schema, so the run fails with
        // INVALID.
        model.answer = """{"people": "Bruno"}"""
        assertEquals(SpeakerNamingResult.Failed(SpeakerNameStrings.INVALID), naming.run(other))
    }

    @Test
    fun `context naming titles an unnamed meeting from its context`() = test {
        connect()
        val naming = ContextNaming(meetings, store, store, store, scripted, clock, format)
        // The meeting is created with a context and no title, which is the case context naming
        // handles.
        val meeting = meetings.create(now, LanguageHint.EN, context = "Quarterly budget review with finance")
        model.answer = """{"title": "Budget review"}"""
        assertEquals("Budget review", naming.run(meeting))
        assertEquals("Budget review", meetings.meeting(meeting)!!.title)
        val other = meetings.create(now, LanguageHint.EN, context = "Hiring plan")
        // Plain text instead of JSON gives a null result and leaves the title unset.
        model.answer = "Hiring plan"
        assertNull(naming.run(other))
        assertNull(meetings.meeting(other)!!.title)
    }

    @Test
    fun `wrap-up stores the summary, and insights keep a valid answer and fail a malformed one`() = test {
        val target = connect()
        val meeting = meeting()
        val engine = SkillEngine(meetings, store, store, scripted, clock, format)
        model.answer = "## Summary\n- The budget was approved [#2]"
        // Wrap-up returns the ids of the skills it ran, here only SUMMARY, and the answer is
        // stored verbatim as the meeting's single message.
        assertEquals(listOf(BuiltInSkills.SUMMARY), MeetingWrapUp(engine, meetings, store, store, store).run(meeting))
        assertEquals(model.answer, store.observeMessages(meeting).first().single().text)

        val insights = BuiltInSkills.source.skill(BuiltInSkills.INSIGHTS, AppLanguage.EN)!!
        model.answer = """{"insights": [{"title": "Budget", "meeting": "Approved [#2]", "evidence": [2], "knowledge": null}]}"""
        // start creates the assistant message and returns its id; run then fills that message from
        // the model's answer.
        val good = engine.start(insights, meeting, target, SkillEngine.END).also { engine.run(it, insights, target) }
        // The stored json of a valid answer parses into one insight.
        assertEquals("Budget", InsightParse.parse(store.message(good)!!.json)!!.single().title)
        model.answer = "Budget was approved."
        // A non-JSON answer marks the message FAILED and stores INVALID_JSON as its error.
        val bad = engine.start(insights, meeting, target, SkillEngine.END).also { engine.run(it, insights, target) }
        assertEquals(AssistantStatus.FAILED, store.message(bad)!!.status)
        assertEquals(EngineStrings.INVALID_JSON, store.message(bad)!!.error)
    }
}
