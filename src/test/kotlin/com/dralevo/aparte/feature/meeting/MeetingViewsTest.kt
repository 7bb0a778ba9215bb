/*
 * Drives the meeting screen's Compose views in a headless UI test: the live transcript pane, the
 * interview sensitive-topic banner, an insight card and the floating recording bar. Each test
 * builds fixed LiveSentence rows with line and talk and renders them inside the light Mac theme
 * through show. It then clicks, swipes or types by test tag or content description and checks
 * which nodes exist afterwards. In the bar test, Host appends a label for every callback, so the
 * final list is the order in which the controls were pressed.
 */
package com.dralevo.aparte.feature.meeting

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.input.key.Key
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import com.dralevo.aparte.ai.skills.SkillRender
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class MeetingViewsTest {
    /**
     * Builds one final sentence at index i that starts at i*3000 ms and ends 2500 ms later, so
     * index 4 spans 12000 to 14500; both its id and its segment id are i, which keeps the rows
     * distinct.
     */
    private fun line(i: Int, speaker: Int, name: String, text: String, channel: SourceKind = SourceKind.SYSTEM) =
        LiveSentence(channel, i.toLong(), i * 3_000L, i * 3_000L + 2_500, text, final = true, speaker = speaker, segmentId = i.toLong(), name = name)

    /** Ana and Bruno take turns, two sentences each, for [turns] turns. */
    private fun talk(turns: Int) = (0 until turns * 2).map { i ->
        val ana = (i / 2) % 2 == 0
        // Speakers alternate every two sentences because i/2 runs 0,0,1,1,2,2, so i=0,1 go to
        // speaker 1, i=2,3 to speaker 2 and i=4,5 back to speaker 1; talk(20) yields 40 sentences
        // in 20 turns.
        line(i, if (ana) 1 else 2, if (ana) "Ana" else "Bruno", "Sentence number $i of the meeting.")
    }

    /**
     * Every test renders through this so the views find a theme, and the palette is fixed to light
     * here.
     */
    private fun ComposeUiTest.show(content: @Composable () -> Unit) =
        setContent { ProvideMacTheme(MacTheme.of(dark = false), content) }

    @Test
    fun `the live pane shows the transcript by speaker, and the newest button brings it back to the end`() = runComposeUiTest {
        // A long transcript of forty sentences, so that swiping down has earlier lines to scroll
        // back to.
        val sentences = talk(20)
        show { MeetingPane(sentences, speakers = listOf(1, 2)) }
        onNodeWithTag("speaker-count").assertExists()
        // Each turn is one bubble led by its speaker's name; at the end, the newest turn is Bruno's.
        val badges = onAllNodesWithTag("speaker-badge", useUnmergedTree = true).fetchSemanticsNodes()
        assertEquals(true, badges.isNotEmpty())
        // While the list follows the newest line the jump button is absent; it is expected only
        // after the user scrolls away.
        onNodeWithTag("jump-to-newest").assertDoesNotExist()
        // Reading back up stops following the newest line.
        onNodeWithTag("live-transcript").performTouchInput { swipeDown() }
        // Clicking it returns to the end, and waitForIdle lets that scroll settle before the check
        // that the button is gone again.
        onNodeWithTag("jump-to-newest").assertExists().performClick()
        waitForIdle()
        onNodeWithTag("jump-to-newest").assertDoesNotExist()
    }

    @Test
    fun `the sensitive-topic banner appears on a listed phrase in an interview, until dismissed`() = runComposeUiTest {
        val interview = ComposerState(interview = true)
        // Held in Compose state so that appending a line below recomposes the pane with the new
        // list.
        var sentences by mutableStateOf(talk(1))
        show { MeetingPane(sentences, speakers = listOf(1, 2), composer = interview) }
        onNodeWithTag("sensitive-alert").assertDoesNotExist()
        // The interviewer's own question, on the microphone.
        sentences = sentences + line(9, 0, "", "So, do you have any kids?", SourceKind.MICROPHONE)
        // The banner is expected right after the recomposition that adds the phrase, with no
        // further input.
        onNodeWithTag("sensitive-alert").assertExists()
        // Dismissing through the confirm button removes the banner while the triggering sentence
        // is still in the list.
        onNodeWithText(InterviewStrings.SENSITIVE_OK).performClick()
        onNodeWithTag("sensitive-alert").assertDoesNotExist()
    }

    @Test
    fun `a collapsed insight card whose first item has no title is headed by its question`() = runComposeUiTest {
        // The insight JSON has one item with only a meeting field and no title, which is the case
        // under test; the question text is the fourth constructor argument.
        val card = AssistantCard(
            1L, "insights", "Insights", "What is the budget?", "Local", AssistantStatus.DONE, "", null, 0L,
            render = SkillRender.INSIGHT, json = """{"insights":[{"meeting":"The budget was approved."}]}""",
        )
        show { AssistantCardView(card, null) }
        // The toggle switches the card's collapsed state, and the check that follows expects the
        // question to head it.
        onNodeWithTag("assistant-insight-toggle").performClick()
        onNodeWithText("What is the budget?").assertExists()
    }

    /** The host's side of the bar: what each control asked for. */
    private class Host : BarActions, AssistantActions {
        /**
         * Each control appends one fixed label, so a test can compare the whole sequence of
         * presses at once; openSettings and cite record nothing.
         */
        val calls = mutableListOf<String>()
        override fun pause() { calls += "pause" }
        override fun resume() { calls += "resume" }
        override fun stop() { calls += "stop" }
        override fun hide() { calls += "hide" }
        override fun toggleTranscript() { calls += "transcript" }
        override fun toggleInsights() { calls += "insights-pause" }
        override fun toggleAuto() { calls += "auto" }
        override fun run(skillId: String) { calls += "run $skillId" }
        /**
         * Both report the request as accepted by returning true.
         */
        override fun submit(text: String): Boolean { calls += "ask $text"; return true }
        override fun insight(text: String?, anchorMs: Long?): Boolean { calls += "insight"; return true }
        override fun openSettings() {}
        override fun cite(citation: Citation) {}
    }

    @Test
    fun `the floating bar follows the session with its transcript, pause and resume, stop, ask, insights and auto agents`() = runComposeUiTest {
        val host = Host()
        // The phase lives in Compose state so the test can switch the bar to paused, which lets
        // the resume button appear in place of pause.
        var phase by mutableStateOf(BarPhase.RECORDING)
        show {
            FloatingBar(
                BarRecording(phase, elapsedMs = 65_000),
                host,
                talk(2),
                transcript = true,
                assistant = BarAssistant(connected = true, insights = BarInsights(automatic = true, used = 1, limit = 20)),
                assistantActions = host,
                status = AutoStatus(AutoPhase.LISTENING, calls = 0, max = 5),
            )
        }
        // Two turns give four sentences, and the open transcript shows one floating-line node for
        // each.
        assertEquals(4, onAllNodesWithTag("floating-line", useUnmergedTree = true).fetchSemanticsNodes().size)
        onNodeWithContentDescription(CommandBarStrings.PAUSE, useUnmergedTree = true).performClick()
        // The bar only reports the press and the host decides the phase, so the test sets PAUSED
        // itself before looking for the resume button.
        phase = BarPhase.PAUSED
        onNodeWithContentDescription(CommandBarStrings.RESUME, useUnmergedTree = true).performClick()
        onNodeWithContentDescription(FloatingTranscriptStrings.HIDE, useUnmergedTree = true).performClick()
        // The insight and auto controls are reached through the first child of their tagged
        // containers.
        onNodeWithTag("command-bar-insight").onChildren().onFirst().performClick()
        onNodeWithTag("command-bar-auto").onChildren().onFirst().performClick()
        // The ask button opens the text field, and Enter then hands the typed question to submit.
        onNodeWithContentDescription(CommandBarStrings.ASK, useUnmergedTree = true).performClick()
        onNodeWithTag("command-bar-ask").performTextInput("What was decided?")
        onNodeWithTag("command-bar-ask").performKeyInput { pressKey(Key.Enter) }
        onNodeWithTag("command-bar-stop").performClick()
        // The hide button is recorded as transcript and the first insight child as insight rather
        // than insights-pause, which fixes which callback each control reaches.
        assertEquals(listOf("pause", "resume", "transcript", "insight", "auto", "ask What was decided?", "stop"), host.calls)
    }
}
