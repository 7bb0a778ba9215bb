/*
 * Stages each fake screenshot by driving the program's own presenters and repositories into the
 * state a shot needs, then sizing and raising its windows. show waits for the library to load,
 * clears what earlier shots left behind, runs the shot's own steps and returns the titles it
 * brought to the front. leave undoes what some shots keep open: the audit window, the recorder or
 * the purchase screen. Pages and meetings are found by their localized titles in the library's
 * current state, which is why loading must finish before any lookup.
 */
package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.app.desktop.AppWindows
import com.dralevo.aparte.app.desktop.MainWindowState
import com.dralevo.aparte.app.desktop.SidePanel
import com.dralevo.aparte.app.desktop.TranscriptLayoutStrings
import com.dralevo.aparte.core.audit.AiCall
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NoteChatRepository
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.feature.audit.AiTab
import com.dralevo.aparte.feature.audit.AuditBrowser
import com.dralevo.aparte.feature.audit.AuditSection
import com.dralevo.aparte.feature.audit.AuditStrings
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.subscription.PaywallEntry
import com.dralevo.aparte.feature.subscription.PaywallPhase
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionStrings
import com.dralevo.aparte.licensing.PlanId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * The desktop build's [FakeShotStage]: it drives the program's own presenters and repositories into the
 * state each shot needs, places the extra windows over AWT ([awt]) by their titles, and brings the shot's
 * windows to the front.
 */
internal class DesktopShotStage(
    private val language: AppLanguage,
    private val library: LibraryPresenter,
    private val window: MainWindowState,
    private val chat: GeneralChat,
    private val chats: NoteChatRepository,
    private val meetings: MeetingRepository,
    private val recorder: RecorderPresenter,
    /** The fake call; the live shot waits for its length. */
    private val call: FakeCall?,
    private val audit: AuditBrowser,
    private val windows: AppWindows,
    private val paywall: PaywallPresenter? = null,
    private val awt: ShotAwt = ShotAwt,
    private val script: FakeScript = FakeContent.script,
    private val pause: suspend (Long) -> Unit = { delay(it) },
) : FakeShotStage {

    // Each branch ends with the shared step below, which waits, raises the shot's windows and
    // returns their titles in the order of shot.windows.
    override suspend fun show(shot: FakeShot): List<String> {
        // pageId and meetingId read library.state.value and call first, which throws if the title
        // is not yet listed, so this wait must come before any branch.
        library.state.first { it.loaded }
        // Runs before every shot, so panels, search text or chat left by the previous shot never
        // show.
        reset()
        when (shot) {
            FakeShot.NOTE -> openPage(script.pages.first())
            FakeShot.EXPENSES -> openPage(script.pages.first { it.kind == PageKind.EXPENSES })
            FakeShot.AUDIT -> {
                openPage(script.pages.first())
                audit.start()
                audit.select(AuditSection.AI)
                windows.openAudit()
                // Wait until the shown call is listed, then open it and wait for its detail.
                val state = audit.state.first { it.calls.any(::shown) }
                // Cannot throw, since the state was only accepted once some call passed shown.
                val ai = state.calls.first(::shown)
                audit.open(ai.entry.id)
                // Matching the id keeps a detail still open from an earlier call from ending the
                // wait.
                audit.state.first { it.detail?.call?.entry?.id == ai.entry.id }
                audit.setTab(AiTab.DATA)
                pause(3_000)
                awt.place(AuditStrings.WINDOW, "Aparte", FakeMode.WINDOW.height.value.toInt(), FakeMode.WINDOW.width.value.toInt())
            }
            FakeShot.TRIP -> openPage(script.pages.first { it.title == FakePages.TRIP })
            FakeShot.PREP -> {
                // Index 9 needs a script with at least ten meetings; the pause lets the selection
                // settle before the notes panel opens over it.
                library.select(meetingId(script.meetings[9].title))
                pause(1_500)
                window.panel = SidePanel.NOTES
            }
            FakeShot.CODE -> library.select(meetingId(script.meetings[10].title))
            FakeShot.TRACKER, FakeShot.HARVEST, FakeShot.IRONWOOD, FakeShot.ROTAVIVA ->
                openPage(applications()[APPLICATIONS.indexOf(shot)])
            FakeShot.LIVE -> {
                // Fails with IllegalStateException when no fake call was given, since its length
                // decides how long the shot waits.
                val voices = call ?: error("the live shot needs the voices of the fake call")
                recorder.openSetup()
                recorder.setName(LIVE_TITLE.of(language))
                recorder.start()
                pause(3_000)
                awt.place(TranscriptLayoutStrings.WINDOW, "Aparte", TRANSCRIPT_HEIGHT, TRANSCRIPT_WIDTH, TRANSCRIPT_MARGIN)
                // Let the whole call play, plus some lag for the transcript to catch up.
                pause(voices.durationMs + LIVE_LAG_MS)
                recorder.dismissProblem()
                pause(1_500)
            }
            FakeShot.SUMMARY -> library.select(meetingId(script.meetings[0].title))
            FakeShot.CHAT -> chat.show(chats.load(null))
            FakeShot.REVIEW_YEARLY, FakeShot.REVIEW_MONTHLY, FakeShot.REVIEW_LIFETIME -> {
                // Builds without a PaywallPresenter cannot take these shots and fail here.
                val paywall = paywall ?: error("the review shots need the purchase screen of the store build")
                openPage(script.pages.first())
                paywall.open(PaywallEntry.MENU)
                // The plan is only chosen after the screen reports READY.
                paywall.state.first { it.phase == PaywallPhase.READY }
                // getValue cannot throw here, because REVIEWS holds all three review shots.
                paywall.select(REVIEWS.getValue(shot))
                pause(1_500)
                awt.place(SubscriptionStrings.WINDOW, "Aparte", 820, 640)
            }
            FakeShot.INTERVIEW -> {
                val meeting = script.meetings[2]
                val id = meetingId(meeting.title)
                // With no insights the first segment is used; a kindIndex of 3 picks the segment
                // at index 2.
                val quoted = meeting.insights.firstOrNull()?.kindIndex ?: 1
                // An insight's line is the 1-based position of its segment.
                val phrase = meetings.segments(id).getOrNull(quoted - 1)?.id
                // If no segment sits at that position, the meeting opens without jumping to a
                // moment.
                if (phrase != null) library.openMoment(id, phrase) else library.select(id)
            }
        }
        val titles = shot.windows.map { it.title() }
        pause(1_500)
        awt.front(titles)
        return titles
    }

    // Shots that open nothing beyond the main window need no undo.
    override suspend fun leave(shot: FakeShot) {
        when (shot) {
            FakeShot.AUDIT -> windows.audit.value = false
            FakeShot.LIVE -> recorder.stop()
            FakeShot.REVIEW_YEARLY, FakeShot.REVIEW_MONTHLY, FakeShot.REVIEW_LIFETIME -> paywall?.close()
            else -> Unit
        }
    }

    // Clearing the query leaves every page and row listed, which the title lookups depend on.
    private fun reset() {
        library.close()
        library.query("")
        chat.clear()
        window.panel = null
        window.sidebarVisible = true
        window.noteAssistant = true
    }

    // These titles are the ones awt.front and awt.place look windows up by.
    private fun ShotWindow.title(): String = when (this) {
        ShotWindow.MAIN -> "Aparte"
        ShotWindow.TRANSCRIPT -> TranscriptLayoutStrings.WINDOW
        ShotWindow.AUDIT -> AuditStrings.WINDOW
        ShotWindow.PLANS -> SubscriptionStrings.WINDOW
    }

    /** Selects the page in the library and shows the note assistant. */
    private fun openPage(page: FakePage) {
        library.selectPage(pageId(page.title))
        window.noteAssistant = true
    }

    // A call counts only when both its function and its title in the current language match.
    private fun shown(ai: AiCall): Boolean =
        ai.function == "summary" && ai.title == FakeAudit.SHOWN.of(language)

    private fun applications(): List<FakePage> = script.pages.filter { it.folder == "applications" }

    private fun pageId(title: Bi): Long {
        // `{month}` in a title matches any text; the rest is matched literally.
        val name = title.of(language)
        // Each piece around {month} is escaped, so "Budget {month}" matches "Budget June" but not
        // "Budget " alone, since .+ needs at least one character.
        val pattern = Regex(name.split("{month}").joinToString(".+") { Regex.escape(it) })
        // Searches the pages of every section and returns the first match; with no match first
        // throws.
        return library.state.value.sections.flatMap { it.pages }.first { pattern.matches(it.title) }.id
    }

    // Unlike pageId, meeting titles must match exactly, and the first row with that title wins.
    private fun meetingId(title: Bi) = title.of(language).let { name ->
        library.state.value.sections.flatMap { it.rows }.first { it.title == name }.id
    }

    companion object {
        const val OPEN_MS = 1_500L

        /** Height, width and margin the transcript window is placed with. */
        internal const val TRANSCRIPT_WIDTH = 760
        internal const val TRANSCRIPT_HEIGHT = 820
        internal const val TRANSCRIPT_MARGIN = 48

        /** Extra wait after the fake call's length in the live shot. */
        const val LIVE_LAG_MS = 6_000L

        /** The plan each review shot selects. */
        val REVIEWS = mapOf(
            FakeShot.REVIEW_YEARLY to PlanId.YEARLY,
            FakeShot.REVIEW_MONTHLY to PlanId.MONTHLY,
            FakeShot.REVIEW_LIFETIME to PlanId.LIFETIME,
        )

        /**
         * Its order must follow the order of the applications pages in the script.
         */
        val APPLICATIONS = listOf(FakeShot.TRACKER, FakeShot.HARVEST, FakeShot.IRONWOOD, FakeShot.ROTAVIVA)

        /**
         * of(language) picks the name typed into the recorder setup for the live shot.
         */
        val LIVE_TITLE = Bi(
            "Escopo do cardápio sazonal",
            "Seasonal menu scope",
        )

    }
}
