package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dralevo.aparte.ai.skills.SentenceFixResult
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.session.TranscriptEdits
import com.dralevo.aparte.ui.designsystem.MenuItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State and actions behind per-sentence editing: edit a final sentence by hand, or have AI fix it. Owns the open
 * editor [draft], the AI [fixing] spinner and the last [notice]; the UI renders those and asks here for what to do.
 * [edits] is nullable; without it nothing is editable.
 */
@Stable
class SentenceEditor(
    private val edits: TranscriptEdits?,
    private val fixer: SentenceFixer?,
    private val scope: CoroutineScope,
    internal val analytics: Analytics = NoOpAnalytics,
) {
    /** The sentence being hand-edited; null = the editor closed. */
    var draft by mutableStateOf<SentenceDraft?>(null)
        private set

    /** The key of the sentence being rewritten by AI; drives the spinner on its row. */
    var fixing by mutableStateOf<String?>(null)
        private set

    /**
     * The last "nothing changed" / failure message and the key of the sentence it's for, so the note shows under
     * that row.
     */
    var notice by mutableStateOf<Pair<String, String>?>(null)
        private set

    private var job: Job? = null

    /**
     * Only final sentences with a segment id can be edited, since edits are stored by segment id.
     */
    fun editable(sentence: LiveSentence): Boolean = edits != null && sentence.final && sentence.segmentId != null

    /** The actions available for [sentence]; empty when it isn't editable. */
    fun items(sentence: LiveSentence): List<MenuItem> {
        if (!editable(sentence)) return emptyList()
        return buildList {
            add(MenuItem(text = SentenceEditStrings.EDIT, element = ElementId.EDIT_SENTENCE) { edit(sentence) })
            if (fixer != null) add(MenuItem(text = SentenceEditStrings.FIX, element = ElementId.FIX_SENTENCE) { fix(sentence) })
            // Restore is offered only for sentences already edited.
            if (sentence.edited) add(MenuItem(text = SentenceEditStrings.RESTORE, element = ElementId.RESTORE_SENTENCE) { restore(sentence) })
        }
    }

    fun edit(sentence: LiveSentence) {
        val segmentId = sentence.segmentId ?: return
        // Cancels any in-flight fix first, so its result can't replace this hand draft or post a
        // stale notice.
        stop()
        notice = null
        draft = SentenceDraft(sentence.key, segmentId, sentence.span, sentence.text.trim())
    }

    fun fix(sentence: LiveSentence) {
        val fixer = fixer ?: return
        val segmentId = sentence.segmentId ?: return
        stop()
        notice = null
        // A fix closes any open editor; a suggestion reopens it with the AI text.
        draft = null
        fixing = sentence.key
        job = scope.launch {
            val result = fixer.fix(segmentId, sentence.text)
            // The spinner clears before the result is handled, whichever outcome arrives.
            fixing = null
            when (result) {
                is SentenceFixResult.Suggested -> draft =
                    SentenceDraft(sentence.key, segmentId, sentence.span, result.text, result.model)
                // The notice is keyed to the sentence so the message shows under its row.
                SentenceFixResult.Unchanged -> notice = sentence.key to SentenceEditStrings.NOTHING
                is SentenceFixResult.Failed -> {
                    analytics.track(AnalyticsEvent.AppError(ErrorArea.SENTENCE_FIX, ErrorKind.UNEXPECTED))
                    notice = sentence.key to result.reason
                }
            }
        }
    }

    /** Stop an in-flight fix. */
    fun stop() {
        job?.cancel()
        job = null
        fixing = null
    }

    /** Save the drafted text; a blank save is a cancel. */
    fun save(text: String) {
        val d = draft ?: return
        // The editor closes before the blank check, so a blank save acts as a cancel and changes
        // nothing.
        draft = null
        if (text.isBlank()) return
        val edits = edits ?: return
        scope.launch {
            // Only the trimmed text is stored; a draft from a fix carries its model along with it.
            edits.editSentence(d.segmentId, d.span, text.trim(), d.model)
        }
    }

    fun cancel() {
        draft = null
    }

    fun dismissNotice() {
        notice = null
    }

    /** Put an edited sentence back. */
    private fun restore(sentence: LiveSentence) {
        val segmentId = sentence.segmentId ?: return
        scope.launch {
            edits?.restoreSentence(segmentId)
        }
    }
}
