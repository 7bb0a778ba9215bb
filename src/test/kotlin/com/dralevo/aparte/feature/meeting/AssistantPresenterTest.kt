/*
 * Drives the meeting assistant against a stored meeting and a test model: questions, skills,
 * agents, questions on attached files, next-steps checklists, prep chats for planned meetings,
 * automatic insights and automatic agents. Each test builds the presenter or watcher, makes its
 * public calls, and then waits on its state or on the stored messages until the expected cards
 * reach DONE. The checks read the cards' skill ids, text, files and citations, and the context and
 * prep that the prep replies write into the meeting.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmModel
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.OutputSpec
import com.dralevo.aparte.ai.llm.ProviderConnection
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.Usage
import com.dralevo.aparte.ai.skills.AutoRouter
import com.dralevo.aparte.ai.skills.BuiltInSkills
import com.dralevo.aparte.ai.skills.InsightMode
import com.dralevo.aparte.ai.skills.InsightSettings
import com.dralevo.aparte.ai.skills.RoutePolicy
import com.dralevo.aparte.ai.skills.Scripted
import com.dralevo.aparte.ai.skills.SkillRender
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.documents.LocalFiles
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import com.dralevo.aparte.core.storage.NewSegment
import com.dralevo.aparte.core.storage.AgentDraft
import com.dralevo.aparte.core.storage.AssistantResult
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.core.storage.NewAssistantMessage
import com.dralevo.aparte.core.storage.SqlAgentRepository
import com.dralevo.aparte.ui.assistant.AttachStatus
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class AssistantPresenterTest {
    @TempDir
    lateinit var dir: File

    /**
     * Pairs of speaker number and sentence; the first and third lines share speaker 1.
     */
    private val lines = arrayOf(1 to "We approved the budget.", 2 to "I'll send the numbers by Friday.", 1 to "Thanks, Bruno.")

    /** Files on this disk, chosen by the test rather than a dialog. */
    private class Disk(private val chosen: List<String>) : LocalFiles {
        // Returns the fixed list without showing any dialog.
        override suspend fun pick() = chosen
        // Both size and bytes give null for a path that does not exist.
        override suspend fun size(path: String) = File(path).takeIf { it.exists() }?.length()
        override suspend fun bytes(path: String) = File(path).takeIf { it.exists() }?.readBytes()
    }

    @Test
    fun `during a meeting the assistant answers a question, a skill, an agent and a question on a file, on the picked model`(): Unit = runBlocking {
        Store(dir).use { store ->
            Ai(store).use { ai ->
                ai.connect()
                // The spread operator passes the pairs as varargs.
                val id = store.meeting("Budget review", *lines)
                val agents = SqlAgentRepository(store.driver, Dispatchers.IO)
                // The agent gets the command "/coach"; its id is used below both to send to it and
                // to recognise its card.
                val coach = agents.create(AgentDraft("Coach", "Gives feedback", "Be brief", "/coach"), 1L)
                val sheet = File(dir, "numbers.txt").apply { writeText("Budget grows ten percent") }
                // The same store.assistant object fills several constructor parameters.
                val presenter = AssistantPresenter(
                    ai.engine, store.assistant, store.meetings, store.assistant, store.assistant, BuiltInSkills.source,
                    store.scope, null, ai.format, agents = agents, files = Disk(listOf(sheet.path)), reader = FileReader(),
                    chatFiles = store.chatFiles,
                )
                presenter.follow(id)
                // Wait until the model is connected and the agents are loaded, since sendToAgent
                // needs the agent to be known.
                val ready = presenter.state.await { it.composer.connected && it.composer.agents.isNotEmpty() }
                // The test setup offers exactly one model, and it is the one selected.
                assertEquals(listOf("Local model"), ready.composer.models.map { it.text })
                assertEquals(0, ready.composer.selectedModel)
                presenter.selectModel(0)
                // Selecting a model stores it under "model.default"; waiting for that value makes
                // sure the requests below run after it is saved.
                store.assistant.observe("model.default").await { it != null }

                // Each call returns true when the request is accepted; the answers arrive later as
                // cards.
                assertTrue(presenter.ask("What did we approve?"))
                assertTrue(presenter.run(BuiltInSkills.SUMMARY))
                assertTrue(presenter.sendToAgent(coach, "How did I do?"))
                // The file must be READY before submit, or the question would go out without it.
                assertTrue(presenter.dropFiles(listOf(sheet.path)))
                presenter.state.await { it.composer.files.singleOrNull()?.status == AttachStatus.READY }
                assertTrue(presenter.submit("What does the sheet say?"))

                // Four requests give four cards: the question, the summary, the agent's answer and
                // the question on the file.
                val cards = presenter.state.await { s -> s.cards.size == 4 && s.cards.all { it.status == AssistantStatus.DONE } }.cards
                // Sorted, because the cards can finish in any order.
                assertEquals(listOf("agent:$coach", "ask", "ask", BuiltInSkills.SUMMARY), cards.map { it.skillId }.sorted())
                assertTrue(cards.all { it.text.isNotBlank() })
                // The plain question carries no files, and the submitted one lists the attachment
                // by its file name.
                assertEquals(listOf(emptyList(), listOf("numbers.txt")), cards.filter { it.skillId == "ask" }.map { it.files }.sortedBy { it.size })
                // The composer counted 4 requests, and submitting emptied its attachments.
                assertEquals(4, presenter.state.value.composer.requests)
                assertTrue(presenter.state.value.composer.files.isEmpty())
            }
        }
    }

    @Test
    fun `the next-steps checklist of an ended meeting is offered, runs, and cites the transcript`(): Unit = runBlocking {
        Store(dir).use { store ->
            Ai(store).use { ai ->
                ai.connect()
                val id = store.meeting("Budget review", *lines)
                val presenter = ai.assistant()
                presenter.follow(id)
                // A finished meeting offers the next-steps checklist; once it has run, the offer
                // is gone.
                presenter.state.await { it.composer.suggestNextSteps }
                assertTrue(presenter.run(BuiltInSkills.NEXT_STEPS))
                val run = presenter.state.await { s -> s.cards.any { it.status == AssistantStatus.DONE } }.cards.single()
                assertEquals(SkillRender.CHECKLIST, run.render)
                // The card's JSON must parse as NextSteps.
                assertNotNull(NextSteps.parse(run.json))
                assertTrue(!presenter.state.value.composer.suggestNextSteps)

                // A checklist whose evidence names two transcript lines cites them by their time; an
                // unknown line is dropped.
                val segments = store.meetings.segments(id)
                // Citations are keyed by segment seq, so the JSON below refers to the two real seq
                // values.
                val (first, second) = segments.map { it.seq }
                // The message is written straight into storage, and the presenter shows it like
                // any other card.
                val stored = store.assistant.start(NewAssistantMessage(id, 10_000L, BuiltInSkills.NEXT_STEPS, 1, null, null, "Local", "local-model", 2L))
                // The evidence lists seq numbers; 999 matches no segment.
                val json = """{"decisions":[{"text":"Budget approved","evidence":[$first]}],"items":[{"task":"Send the numbers","owner":"P2","due":"Friday","evidence":[$second,999]}]}"""
                store.assistant.complete(stored.id, AssistantResult(AssistantStatus.DONE, "", json))
                val card = presenter.state.await { s -> s.cards.any { it.id == stored.id && it.json != null } }.cards.first { it.id == stored.id }
                // Only seq values that match a segment become citations, so 999 is dropped.
                assertEquals(listOf(first, second), card.citations.keys.sorted())
                // A citation holds the seq, the segment's database id and its start time, so the
                // UI can jump to the line.
                assertEquals(Citation(second, segments[1].id, segments[1].startMs), card.citations[second])
            }
        }
    }

    @Test
    fun `a planned meeting's prep chat starts and goes on with a typed answer`(): Unit = runBlocking {
        Store(dir).use { store ->
            Ai(store).use { ai ->
                ai.connect()
                // A PLANNED meeting has no transcript, which is what makes the presenter offer
                // prep.
                val id = store.meetings.create(1_000L, LanguageHint.EN, "Hiring sync", status = MeetingStatus.PLANNED)
                val presenter = ai.assistant()
                presenter.follow(id)
                presenter.state.await { it.prep.planned && it.composer.connected }
                // begin starts the prep chat, which answers as the "prepare" skill.
                presenter.begin(id)
                val prep = presenter.state.await { s -> s.cards.any { it.status == AssistantStatus.DONE } }
                assertEquals("prepare", prep.cards.single().skillId)
                // A typed answer goes on as the next prep turn.
                assertTrue(presenter.submit("We need a senior designer."))
                presenter.state.await { s -> s.cards.size == 2 && s.cards.all { it.status == AssistantStatus.DONE } }
            }
        }
    }

    @Test
    fun `the prep chat's context and preparation are saved into the meeting by their replies`(): Unit = runBlocking {
        // Scripted always replies with answer, which the test changes between turns.
        val model = Scripted("Here is the context.\n<context>Goal: hire a senior designer</context>\nIs it right?")
        Store(dir).use { store ->
            Ai(store, model).use { ai ->
                ai.connect()
                val id = store.meetings.create(1_000L, LanguageHint.EN, "Hiring sync", status = MeetingStatus.PLANNED)
                val presenter = ai.assistant()
                presenter.follow(id)
                presenter.state.await { it.prep.planned && it.composer.connected }
                presenter.begin(id)
                // The reply carries a context tag, so saving the context is offered.
                presenter.state.await { it.prep.replies == listOf(PrepReply.SAVE_CONTEXT) }
                // Saving the context goes on with the next turn, which writes the preparation.
                model.answer = "<context>Goal: hire a senior designer</context>\n<prep>## Discussion points\n- The budget</prep>"
                presenter.reply(PrepReply.SAVE_CONTEXT)
                presenter.state.await { it.prep.replies == listOf(PrepReply.SAVE_PREP) }
                presenter.reply(PrepReply.SAVE_PREP)
                presenter.state.await { it.prep.saved }
                val meeting = store.meetings.meeting(id)!!
                // Only the text inside each tag is saved, without the tags.
                assertEquals("Goal: hire a senior designer", meeting.context)
                assertEquals("## Discussion points\n- The budget", meeting.prep)
            }
        }
    }

    @Test
    fun `automatic insights answer the meeting's questions, at most one per interval`(): Unit = runBlocking {
        Store(dir).use { store ->
            Ai(store).use { ai ->
                ai.connect()
                // Automatic mode with an interval of 30 is set before the runner and watcher are
                // built.
                store.assistant.set(InsightSettings.MODE, InsightMode.AUTOMATIC.name)
                store.assistant.set(InsightSettings.INTERVAL, "30")
                val id = store.meetings.create(1_000L, LanguageHint.EN, "Budget review")
                // A var read by the watcher's clock lambda, so the test can move time forward.
                var now = 100_000L
                val runner = InsightRunner(ai.engine, store.assistant, store.assistant, store.assistant, store.scope)
                // The recording state stays on this meeting, so the watcher follows it.
                val watcher = InsightWatcher(MutableStateFlow(RecordingState.Recording(id)), store.meetings, store.assistant, runner, { now }, store.scope)
                runner.state.await { it.enabled }
                watcher.start()
                watcher.state.await { it.meetingId == id }
                var at = 0L
                // Each call appends a 2-second segment and moves 3 seconds on: 0–2_000, then
                // 3_000–5_000, and so on.
                suspend fun say(text: String) {
                    store.meetings.appendSegment(id, NewSegment(at, at + 2_000, text, emptyList(), SourceKind.SYSTEM))
                    at += 3_000
                }
                suspend fun answered(count: Int) = store.assistant.observeMessages(id)
                    .await { m -> m.count { it.skillId == BuiltInSkills.INSIGHTS && it.status == AssistantStatus.DONE } == count }
                // The watcher takes only what arrives after it has looked at the meeting, so the first
                // question is repeated until it is taken; the interval lets only one through.
                withTimeout(5_000) {
                    // used counts the insights the watcher has started; the loop stops at the
                    // first.
                    while (watcher.state.value.used == 0) {
                        say("What is the budget for next year?")
                        delay(200)
                    }
                }
                answered(1)
                // Within the interval, a further question waits.
                say("Who approves it?")
                // 300 ms pass while the clock stands still, so the second question is held back.
                delay(300)
                assertEquals(1, watcher.state.value.used)
                // Moving the clock by 30_000 ms lets the interval of 30 elapse, and the next
                // question goes through.
                now += 30_000
                say("When do we decide?")
                watcher.state.await { it.used == 2 }
                val insights = answered(2)
                assertTrue(insights.all { it.skillId == BuiltInSkills.INSIGHTS })
            }
        }
    }

    @Test
    fun `a question said live reaches the automatic agent and its card comes back`(): Unit = runBlocking {
        Store(dir).use { store ->
            val agents = SqlAgentRepository(store.driver, Dispatchers.IO)
            // An automatic agent with a trigger, so the router can pick it without a command.
            val cfo = agents.create(AgentDraft("CFO", "", "Answer money questions", null, trigger = "money questions", automatic = true), 1L)
            // The test's model: the router's request picks the agent, the agent's request answers.
            val sent = mutableListOf<LlmRequest>()
            // Requests with JSON output are the router's, and the reply chooses the CFO; every
            // other request is the agent's and gets the plain answer.
            val model = object : LlmProvider {
                override val kind = ProviderKind.OPENAI_COMPATIBLE
                // synchronized, because the router and the agent may stream on different
                // coroutines at once.
                override fun stream(connection: ProviderConnection, request: LlmRequest) = synchronized(sent) {
                    sent += request
                    val answer = if (request.output is OutputSpec.Json) """{"agent_id":$cfo}""" else "Forty thousand are left."
                    flowOf(LlmEvent.TextDelta(answer), LlmEvent.Completed(answer, Usage(10, 5)))
                }
                override suspend fun models(connection: ProviderConnection) = emptyList<LlmModel>()
            }
            Ai(store, model).use { ai ->
                ai.connect()
                val id = store.meetings.create(1_000L, LanguageHint.EN, "Budget review")
                val router = AutoRouter(store.meetings, store.assistant, ai.providers, { 10_000L }, ai.format)
                val live = MutableStateFlow(SessionSnapshot(RecordingState.Recording(id)))
                val auto = AutoAgents(live, agents, store.assistant, store.assistant, router, ai.engine, RoutePolicy({ 100_000L }), store.scope)
                val presenter = ai.assistant()
                presenter.follow(id)
                auto.start()
                // The sentence is pushed only once the agents are LISTENING, so it is not missed.
                auto.status.await { it?.phase == AutoPhase.LISTENING }
                // The sentence is final; the router then gets the question.
                live.value = SessionSnapshot(
                    RecordingState.Recording(id),
                    sentences = listOf(LiveSentence(SourceKind.SYSTEM, 1, 0, 2_000, "How much is left in the budget?", final = true)),
                )
                val card = presenter.state.await { s -> s.cards.any { it.status == AssistantStatus.DONE } }.cards.single()
                assertEquals("agent:$cfo", card.skillId)
                assertEquals("Forty thousand are left.", card.text)
                // The card's question ends with the spoken sentence, and may have text before it.
                assertTrue(card.question!!.endsWith("How much is left in the budget?"))
                // One request chose the agent, one asked it.
                assertEquals(2, sent.size)
            }
        }
    }
}
