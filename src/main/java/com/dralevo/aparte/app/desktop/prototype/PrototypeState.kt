/*
 * Holds the prototype desktop screen's state in Compose state and drives two flows over a list of
 * meetings: a guided preparation dialogue and a simulated recording. User actions either set
 * fields directly or go through respond, which runs afterText or afterReply on the selected
 * meeting and appends an answer card. Existing meetings are changed only through update, which
 * swaps in a new list. When a scope is given, coroutine jobs delay replies and feed transcript
 * sentences and elapsed time, and reset cancels them all. Without a scope, replies land at once
 * and a recording never advances on its own.
 */
package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralevo.aparte.app.desktop.SidePanel
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.storage.AssistantStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The prototype's screen state, kept in Compose state. */
internal class PrototypeState(private val scope: CoroutineScope? = null, private val thinkMs: Long = THINK_MS, internal val speechMs: Long = SPEECH_MS) {
    /**
     * Changed only by reset, which reads it back from Language.current after switchLanguage has
     * set it.
     */
    var language: AppLanguage by mutableStateOf(Language.current); private set
    var provider: Boolean by mutableStateOf(true); private set
    var label: PlannedLabel by mutableStateOf(PlannedLabel.NOT_STARTED)
    var placement: PlannedPlacement by mutableStateOf(PlannedPlacement.TOP)
    var groups: List<ProtoGroup> by mutableStateOf(PrototypeData.groups()); private set
    var meetings: List<ProtoMeeting> by mutableStateOf(PrototypeData.meetings()); private set
    /**
     * Starts and resets to 4L; meeting resolves it by lookup, so an id with no match gives null
     * and most actions then return early.
     */
    var selected: Long? by mutableStateOf(4L); private set
    var sidebarVisible: Boolean by mutableStateOf(true)
    var panel: SidePanel? by mutableStateOf(SidePanel.NOTES)
    var sheet: ProtoSheet? by mutableStateOf(null); private set
    var query: String by mutableStateOf("")
    /**
     * Non-null while a recording runs; openNew, recordNew, openRecord and startRecording all
     * refuse to act while it is set.
     */
    var recordingId: Long? by mutableStateOf(null); private set
    /**
     * Grows by TICK_MS on each timer tick, or jumps when hearAll runs; stopRecording turns it into
     * whole minutes.
     */
    var elapsedMs: Long by mutableStateOf(0); private set
    /** Whether the settings pane is open. */
    var settingsOpen: Boolean by mutableStateOf(false)
    var settingsSection: ProtoSettingsSection by mutableStateOf(ProtoSettingsSection.MEMORY)
    /** The saved memory, kept as plain text. */
    var memory: String by mutableStateOf(PrototypeData.memory())
    var memoryOn: Boolean by mutableStateOf(true)
    var learning: Boolean by mutableStateOf(true)
    /** Memory changes that can still be undone. */
    var updates: List<MemoryUpdate> by mutableStateOf(PrototypeData.updates()); private set
    /** Set when the user asked to delete everything, until they confirm it. */
    var clearing: Boolean by mutableStateOf(false)

    // The meeting being prepared — filled once when the sheet opens.
    var draftName: String by mutableStateOf("")
    var draftType: Int by mutableStateOf(0)
    var draftGroup: Long? by mutableStateOf(null)
    /**
     * Also serves as the text of the context and prep edit sheets, so opening one of those
     * overwrites the capture draft.
     */
    var draftText: String by mutableStateOf("")
    var draftLanguage: Int by mutableStateOf(0)
    /** Whether starting the recording creates a new meeting instead of using the selected planned one. */
    var recordingNew: Boolean by mutableStateOf(false); private set

    /**
     * Ids are handed out with post-increment, so new meetings get 100, 101 and so on, and cards
     * start at 1000; reset puts both counters back.
     */
    private var nextId = 100L
    private var nextCard = 1000L
    /**
     * Pending reply jobs from respond are kept apart from the recording's sentence feed and timer,
     * so stopRecording cancels only the latter.
     */
    private var jobs: List<Job> = emptyList()
    private var recordJobs: List<Job> = emptyList()

    /**
     * Looked up again on every read, so it always reflects the latest meetings list and selected
     * id.
     */
    val meeting: ProtoMeeting?
        get() = meetings.find { it.id == selected }

    val recording: Boolean
        get() = recordingId != null

    /** Puts everything back the way it opens — used when the language changes. */
    fun reset() {
        // Jobs are cancelled first so that no delayed reply or sentence lands on the restored
        // data. provider, label, placement, the settings pane and the draft fields keep their
        // values across a reset.
        stopJobs()
        language = Language.current
        groups = PrototypeData.groups()
        meetings = PrototypeData.meetings()
        selected = 4L
        sidebarVisible = true
        panel = SidePanel.NOTES
        sheet = null
        query = ""
        recordingId = null
        elapsedMs = 0
        memory = PrototypeData.memory()
        memoryOn = true
        learning = true
        updates = PrototypeData.updates()
        clearing = false
        recordingNew = false
        nextId = 100L
        nextCard = 1000L
    }

    fun switchLanguage(target: AppLanguage) {
        // Set before reset so that reset reads the new language back.
        Language.current = target
        reset()
    }

    /** Connects or disconnects the provider; an open ask sheet falls back to recording. */
    fun connect(connected: Boolean) {
        provider = connected
        if (!connected && sheet == ProtoSheet.ASK) recordNew()
    }

    fun select(id: Long) { selected = id }

    fun togglePanel(target: SidePanel) { panel = SidePanel.toggle(panel, target) }

    fun closeSheet() { sheet = null }

    /** The New button: ask first, or record straight away when there is no provider. */
    fun openNew(groupId: Long? = null) {
        if (recording) return
        // Set before branching so that both createPrepared and newMeeting put the meeting into
        // this group; recordNew leaves it untouched.
        draftGroup = groupId
        if (provider) sheet = ProtoSheet.ASK else recordNew()
    }

    /** Opens an empty capture sheet for a new recording. */
    fun recordNew() {
        if (recording) return
        recordingNew = true
        draftName = ""; draftText = ""; draftType = 0; draftLanguage = 0
        sheet = ProtoSheet.RECORD
    }

    /** Creates the meeting that will be prepared, its first question already asked. */
    fun createPrepared() {
        if (!provider) return
        // The new meeting goes to the front of the list and is selected, and its only card carries
        // no question and the goal question as text, matching step GOAL.
        val id = nextId++
        val meeting = ProtoMeeting(
            id = id, title = null, day = 0, time = "15:42", minutes = null,
            status = ProtoStatus.PLANNED, groupId = draftGroup, typeIndex = 0,
            cards = listOf(PrototypeData.card(nextCard++, null, PrototypeStrings.Q_GOAL)), step = PrepStep.GOAL,
        )
        meetings = listOf(meeting) + meetings
        selected = id
        panel = SidePanel.NOTES
        sheet = null
    }

    /** The buttons offered at the current point of a plan. */
    fun replies(meeting: ProtoMeeting): List<PrepReply> {
        // No buttons appear for a meeting that is not planned, when there is no provider, or while
        // a reply is still streaming. For example, READY without a prep offers PREPARE and START,
        // and once a prep exists it offers only START.
        if (!meeting.planned || !provider || meeting.streaming) return emptyList()
        return when (meeting.step) {
            PrepStep.GOAL, PrepStep.PEOPLE, PrepStep.AGENDA, PrepStep.STATUS -> listOf(PrepReply.SKIP, PrepReply.STOP)
            PrepStep.REVIEW_CONTEXT -> listOf(PrepReply.SAVE_CONTEXT, PrepReply.EDIT_CONTEXT)
            PrepStep.OFFER -> listOf(PrepReply.PREPARE, PrepReply.NOT_NOW)
            PrepStep.REVIEW_PREP -> listOf(PrepReply.SAVE_PREP, PrepReply.REDO_PREP)
            PrepStep.PAUSED -> listOf(PrepReply.CONTINUE)
            PrepStep.READY ->
                if (meeting.prep == null) listOf(PrepReply.PREPARE, PrepReply.START) else listOf(PrepReply.START)
        }
    }

    /** Answers a question or states a reminder, written into the box. Blank is ignored. */
    fun submit(text: String): Boolean {
        // Returns false and changes nothing when no meeting is selected, the meeting is not
        // planned, there is no provider, a reply is streaming, or the text is only whitespace.
        val current = meeting ?: return false
        val answer = text.trim()
        if (!current.planned || !provider || current.streaming || answer.isEmpty()) return false
        respond(current.id, answer) { afterText(it, answer) }
        return true
    }

    /** Answers with one of the offered buttons. */
    fun reply(action: PrepReply) {
        val current = meeting ?: return
        when (action) {
            // START and EDIT_CONTEXT add no card and are not blocked by streaming. EDIT_CONTEXT
            // loads the proposed draftContext, not the saved context.
            PrepReply.START -> openRecord()
            PrepReply.EDIT_CONTEXT ->
                run {
                    draftText = current.draftContext.orEmpty()
                    sheet = ProtoSheet.EDIT_CONTEXT
                }
            else -> {
                // Other replies are refused while a reply streams, so two answers cannot overlap.
                if (current.streaming) return
                respond(current.id, PrototypeStrings.reply(action)) { afterReply(it, action) }
            }
        }
    }

    fun deleteCard(cardId: Long) {
        val current = meeting ?: return
        // An id that matches no card leaves the list as it was.
        update(current.id) { it.copy(cards = it.cards.filter { card -> card.id != cardId }) }
    }

    fun editContext() {
        val current = meeting ?: return
        draftText = current.context.orEmpty()
        sheet = ProtoSheet.EDIT_CONTEXT
    }

    fun editPrep() {
        val current = meeting ?: return
        draftText = current.prep.orEmpty()
        sheet = ProtoSheet.EDIT_PREP
    }

    /**
     * An empty note removes the note, which is why clearing it is allowed. While the
     * context is still being reviewed, saving counts as letting it through, and the
     * flow carries on.
     */
    fun saveEdit() {
        val current = meeting ?: return
        // Whitespace-only text becomes null, which clears the field.
        val value = draftText.trim().ifEmpty { null }
        when (sheet) {
            ProtoSheet.EDIT_CONTEXT ->
                if (current.step == PrepStep.REVIEW_CONTEXT && value != null) {
                    update(current.id) { it.copy(draftContext = value) }
                    sheet = null
                    reply(PrepReply.SAVE_CONTEXT)
                    return
                } else {
                    update(current.id) { it.copy(context = value) }
                }
            ProtoSheet.EDIT_PREP -> update(current.id) { it.copy(prep = value) }
            else -> Unit // the capture sheet edits only the draft
        }
        sheet = null
    }

    /** Fills the capture sheet from a planned meeting; a finished one cannot be recorded on. */
    fun openRecord() {
        val current = meeting ?: return
        // A new recording can only start on a planned meeting, and the sheet is prefilled from
        // that meeting's title, context, type and group.
        if (!current.planned || recording) return
        recordingNew = false
        draftName = current.title.orEmpty()
        draftText = current.context.orEmpty()
        draftType = current.typeIndex
        draftGroup = current.groupId
        draftLanguage = 0
        sheet = ProtoSheet.RECORD
    }

    /** Starts the recording the filled sheet describes. */
    fun startRecording() {
        if (recording) return
        // recordingNew chooses between creating a fresh meeting and reusing the selected planned
        // one. If neither applies, the method returns and the sheet stays open.
        val current = if (recordingNew) newMeeting() else meeting?.takeIf { it.planned } ?: return
        recordingNew = false
        // The title falls back from the typed name to the existing title and then to a generated
        // one. A saved prep becomes the only card, and earlier sentences are cleared.
        update(current.id) {
            it.copy(
                title = draftName.trim().ifEmpty { it.title ?: PrototypeStrings.recordingAt("15:42") },
                day = 0,
                context = draftText.trim().ifEmpty { null },
                typeIndex = draftType,
                groupId = draftGroup,
                status = ProtoStatus.RECORDING,
                time = "15:42",
                sentences = emptyList(),
                cards = listOfNotNull(it.prep?.let { prep -> PrototypeData.card(nextCard++, null, prep) }),
            )
        }
        recordingId = current.id
        elapsedMs = 0
        sheet = null
        // Fetched once, so the loop and the size guard below work on the same list.
        val live = PrototypeData.live()
        // Without a scope, the meeting is marked RECORDING but nothing advances; hearAll and
        // stopRecording still work.
        val runner = scope ?: return
        recordJobs = listOf(
            runner.launch {
                for (sentence in live) {
                    delay(speechMs)
                    // The guard stops the feed from appending after hearAll has filled the
                    // transcript. For example, with 5 live sentences all revealed, the next tick
                    // sees 5 >= 5 and leaves the meeting unchanged.
                    update(current.id) {
                        if (it.sentences.size >= live.size) it else it.copy(sentences = it.sentences + sentence)
                    }
                }
            },
            runner.launch {
                // This counts in TICK_MS steps and runs until it is cancelled.
                while (true) {
                    delay(TICK_MS)
                    // Runs until stopRecording or reset cancels the job.
                    elapsedMs += TICK_MS
                }
            },
        )
    }

    /**
     * Creates a planned meeting at step READY with no cards, using the draft type and group. It is
     * put at the front of the list and selected so that startRecording can then update it by id.
     */
    private fun newMeeting(): ProtoMeeting {
        val meeting = ProtoMeeting(
            id = nextId++, title = null, day = 0, time = "15:42", minutes = null,
            status = ProtoStatus.PLANNED, groupId = draftGroup, typeIndex = draftType,
            cards = emptyList(), step = PrepStep.READY,
        )
        meetings = listOf(meeting) + meetings
        selected = meeting.id
        return meeting
    }

    /** Reveals the whole transcript while listening. */
    fun hearAll() {
        val id = recordingId ?: return
        update(id) { it.copy(sentences = PrototypeData.live()) }
        // The elapsed time is set as if every sentence had been heard. For example, 6 live
        // sentences × 2500 ms gives 15000 ms.
        elapsedMs = PrototypeData.live().size * speechMs
    }

    /** Finishes the recording, counting at least one minute. */
    fun stopRecording() {
        val id = recordingId ?: return
        // Recording jobs are stopped first so that no sentence or tick lands after the meeting is done.
        recordJobs.forEach { it.cancel() }
        recordJobs = emptyList()
        // Minutes are rounded down, with a floor of 1. For example, 150000 ms gives 2, and 30000
        // ms gives 0, which is raised to 1.
        val minutes = (elapsedMs / 60_000).toInt().coerceAtLeast(1)
        update(id) { it.copy(status = ProtoStatus.DONE, minutes = minutes) }
        recordingId = null
    }

    /** Takes back one memory change and drops its line from the memory text. */
    fun undo(change: MemoryUpdate) {
        updates = updates - change
        // Every line equal to change.line is removed, so identical duplicate lines all go. The
        // remaining lines are joined with "\n".
        memory = memory.lines().filterNot { it == change.line }.joinToString("\n")
    }

    fun clearMemory() {
        // Replaces the text with the template, drops every pending change and ends the delete
        // confirmation.
        memory = PrototypeData.template()
        updates = emptyList()
        clearing = false
    }

    /**
     * Asks one question and answers it: an appended card, shown as streaming while
     * the reply is "thought about", then replaced by the finished one.
     */
    private fun respond(id: Long, question: String, transform: (ProtoMeeting) -> Pair<ProtoMeeting, String>) {
        // transform works out the next meeting and the reply text from the current state. With no
        // scope or with thinkMs <= 0, the finished card is appended at once; otherwise a streaming
        // placeholder with empty text is appended and swapped for the finished card after thinkMs.
        val current = meetings.find { it.id == id } ?: return
        val (next, reply) = transform(current)
        val cardId = nextCard++
        val done = PrototypeData.card(cardId, question, reply)
        val runner = scope
        if (thinkMs <= 0 || runner == null) {
            update(id) { next.copy(cards = next.cards + done) }
        } else {
            update(id) { next.copy(cards = next.cards + done.copy(status = AssistantStatus.STREAMING, text = "")) }
            // The job is kept in jobs so that reset can cancel it.
            jobs = jobs + runner.launch {
                delay(thinkMs)
                // The card is matched by id in the latest meetings list, so if it was deleted
                // during the delay, nothing changes.
                update(id) { meeting ->
                    meeting.copy(cards = meeting.cards.map { if (it.id == cardId) done else it })
                }
            }
        }
    }

    private fun afterText(meeting: ProtoMeeting, answer: String): Pair<ProtoMeeting, String> =
        when (meeting.step) {
            // A typed answer is stored under the current step before the flow moves on. GOAL and
            // PEOPLE lead to the next question, AGENDA leads to the context review, and STATUS
            // leads to a prep draft.
            PrepStep.GOAL -> answered(meeting, PrepStep.GOAL, answer).copy(step = PrepStep.PEOPLE) to PrototypeStrings.Q_PEOPLE
            PrepStep.PEOPLE -> answered(meeting, PrepStep.PEOPLE, answer).copy(step = PrepStep.AGENDA) to PrototypeStrings.Q_AGENDA
            PrepStep.AGENDA -> review(answered(meeting, PrepStep.AGENDA, answer))
            PrepStep.STATUS -> draft(answered(meeting, PrepStep.STATUS, answer), alternate = false)
            PrepStep.REVIEW_CONTEXT -> {
                // The note is appended to the proposed context as a line.
                val context = listOfNotNull(meeting.draftContext, "${PrototypeStrings.NOTE_LABEL}: $answer")
                    .joinToString("\n")
                // For example, a proposal "A" and the answer "b" become "A" and the note label
                // line "b", joined by a newline.
                meeting.copy(draftContext = context) to PrototypeStrings.edited(context)
            }
            // Typing at the offer counts as accepting it: the flow moves to the status question
            // and the text itself is not stored.
            PrepStep.OFFER -> meeting.copy(step = PrepStep.STATUS) to PrototypeStrings.Q_STATUS
            PrepStep.REVIEW_PREP -> {
                val prep = PrototypeData.withReminder(meeting.draftPrep.orEmpty(), answer)
                meeting.copy(draftPrep = prep) to PrototypeStrings.prepProposal(prep)
            }
            // Typing while paused resumes the remembered step and treats the text as the answer to
            // it. STOP is only offered on question steps, so this recursion runs once.
            PrepStep.PAUSED -> afterText(meeting.copy(step = meeting.paused ?: PrepStep.GOAL, paused = null), answer)
            PrepStep.READY ->
                if (meeting.prep == null) {
                    meeting.copy(step = PrepStep.STATUS) to PrototypeStrings.Q_STATUS
                } else {
                    meeting.copy(prep = PrototypeData.withReminder(meeting.prep, answer)) to PrototypeStrings.added(answer)
                }
        }

    private fun afterReply(meeting: ProtoMeeting, action: PrepReply): Pair<ProtoMeeting, String> =
        when (action) {
            // reply never routes these two actions here; the branch keeps the when exhaustive.
            PrepReply.START, PrepReply.EDIT_CONTEXT -> meeting to ""
            // Skipping at STATUS falls to the else branch and drafts a prep without a status
            // answer.
            PrepReply.SKIP ->
                when (meeting.step) {
                    PrepStep.GOAL -> meeting.copy(step = PrepStep.PEOPLE) to PrototypeStrings.Q_PEOPLE
                    PrepStep.PEOPLE -> meeting.copy(step = PrepStep.AGENDA) to PrototypeStrings.Q_AGENDA
                    PrepStep.AGENDA -> review(meeting)
                    else -> draft(meeting, alternate = false)
                }
            // The current step is saved in paused, so CONTINUE or typed text can resume it.
            PrepReply.STOP -> meeting.copy(step = PrepStep.PAUSED, paused = meeting.step) to PrototypeStrings.STOPPED
            PrepReply.CONTINUE -> {
                val step = meeting.paused ?: PrepStep.GOAL
                meeting.copy(step = step, paused = null) to question(step)
            }
            PrepReply.SAVE_CONTEXT -> {
                // A title is derived from the goal answer only when the meeting has none;
                // contextSaved gets null when a title already existed.
                val title = if (meeting.title == null) PrototypeData.nameFrom(meeting.answers[PrepStep.GOAL]) else null
                meeting.copy(
                    context = meeting.draftContext ?: meeting.context,
                    title = meeting.title ?: title,
                    step = PrepStep.OFFER,
                ) to PrototypeStrings.contextSaved(title)
            }
            PrepReply.PREPARE -> meeting.copy(step = PrepStep.STATUS) to PrototypeStrings.Q_STATUS
            PrepReply.NOT_NOW -> meeting.copy(step = PrepStep.READY) to PrototypeStrings.NOT_NOW_REPLY
            PrepReply.SAVE_PREP ->
                meeting.copy(prep = meeting.draftPrep ?: meeting.prep, step = PrepStep.READY) to PrototypeStrings.PREP_SAVED
            // Redoing alternates between the two versions. The first draft is plain, so the first
            // redo gives the alternate one, and the next redo sees a draft that differs from the
            // plain one and goes back to plain.
            PrepReply.REDO_PREP -> draft(meeting, alternate = meeting.draftPrep == prepFor(meeting, alternate = false))
        }

    private fun review(meeting: ProtoMeeting): Pair<ProtoMeeting, String> {
        val context = PrototypeData.context(meeting.answers)
        // Nothing to propose: go straight to the offer.
        if (context.isBlank()) {
            // A blank context skips the review step and sends the empty notice and the offer as a
            // single reply.
            return meeting.copy(step = PrepStep.OFFER) to "${PrototypeStrings.CONTEXT_EMPTY}\n\n${PrototypeStrings.OFFER}"
        }
        return meeting.copy(step = PrepStep.REVIEW_CONTEXT, draftContext = context) to PrototypeStrings.proposal(context)
    }

    private fun draft(meeting: ProtoMeeting, alternate: Boolean): Pair<ProtoMeeting, String> {
        val prep = prepFor(meeting, alternate)
        return meeting.copy(step = PrepStep.REVIEW_PREP, draftPrep = prep) to PrototypeStrings.prepProposal(prep)
    }

    private fun prepFor(meeting: ProtoMeeting, alternate: Boolean): String =
        PrototypeData.prep(
            goal = meeting.answers[PrepStep.GOAL],
            status = meeting.answers[PrepStep.STATUS],
            alternate = alternate,
        )

    /**
     * Used by CONTINUE to ask again; GOAL, and any other step, maps to the repeated goal question.
     */
    private fun question(step: PrepStep): String =
        when (step) {
            PrepStep.PEOPLE -> PrototypeStrings.Q_PEOPLE
            PrepStep.AGENDA -> PrototypeStrings.Q_AGENDA
            PrepStep.STATUS -> PrototypeStrings.Q_STATUS
            else -> PrototypeStrings.Q_GOAL_AGAIN
        }

    internal fun update(id: Long, change: (ProtoMeeting) -> ProtoMeeting) {
        // Builds a new list so that Compose sees a changed value; an unknown id leaves every
        // meeting as it was.
        meetings = meetings.map { if (it.id == id) change(it) else it }
    }

    private fun answered(meeting: ProtoMeeting, step: PrepStep, answer: String): ProtoMeeting =
        meeting.copy(answers = meeting.answers + (step to answer))

    private fun stopJobs() {
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        recordJobs.forEach { it.cancel() }
        recordJobs = emptyList()
    }

    companion object {
        /**
         * These are defaults for the constructor, and passing 0 for thinkMs makes replies appear
         * at once.
         */
        const val THINK_MS = 700L
        const val SPEECH_MS = 2500L
        const val TICK_MS = 1000L
        const val MINUTE_MS = 60_000L
    }
}
