package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.session.SpeakerEdits
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.Sheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One entry per other speaker, then "new person"; [element] overrides the analytics id of every entry.
private fun moveTargets(
    bubble: Bubble,
    segmentIds: List<Long>,
    speakers: List<Int>,
    names: Map<Int, String>,
    edits: SpeakerEdits,
    scope: CoroutineScope,
    element: ElementId? = null,
): List<MenuItem> {
    // A bubble with no speaker excludes nobody, so every speaker is offered.
    val others = speakers.filter { it != bubble.speaker }
    return others.map { other ->
        MenuItem(
            label = MeetingStrings.person(other, names[other]),
            element = element ?: ElementId.MOVE_TO_SPEAKER,
            onClick = { scope.launch { edits.moveSegments(segmentIds, other) } },
        )
    } + MenuItem(
        label = MeetingStrings.NEW_PERSON,
        divider = others.isNotEmpty(),
        element = element ?: ElementId.MOVE_TO_NEW_SPEAKER,
        onClick = { scope.launch { edits.moveToNewSpeaker(segmentIds) } },
    )
}

// Only system-audio bubbles with segments can be corrected.
private fun correctionMenu(
    bubble: Bubble,
    segmentIds: List<Long>,
    speakers: List<Int>,
    names: Map<Int, String>,
    edits: SpeakerEdits,
    scope: CoroutineScope,
    onName: (Int) -> Unit,
    run: List<Long>? = null,
    recognized: Set<Int> = emptySet(),
): List<MenuItem> {
    if (bubble.channel == SourceKind.SYSTEM && segmentIds.isNotEmpty()) {
        val current = bubble.speaker
        val others = speakers.filter { it != current }
        return buildList {
            if (current != null) {
                add(
                    MenuItem(
                        label = MeetingStrings.nameMenu(names[current]),
                        element = ElementId.NAME_SPEAKER,
                        onClick = { onName(current) },
                    )
                )
            }
            val name = current?.let { names[it] }
            // "Not them" is offered only for a speaker that was recognized by voice and already
            // has a name.
            if (current != null && name != null && current in recognized) {
                add(
                    MenuItem(
                        label = MeetingStrings.notThem(name),
                        element = ElementId.REJECT_VOICE,
                        onClick = { scope.launch { edits.rejectVoice(current) } },
                    )
                )
            }
            // The divider sets the move entries apart from the name entries, which exist only for
            // a known speaker.
            add(
                MenuItem(
                    label = MeetingStrings.MOVE_TO,
                    divider = current != null,
                    children = moveTargets(bubble, segmentIds, speakers, names, edits, scope),
                )
            )
            // The run submenu moves the whole run rather than this bubble's segments, and every
            // entry reports MOVE_RUN to analytics.
            if (run != null) {
                add(
                    MenuItem(
                        label = MeetingStrings.MOVE_RUN_TO,
                        children = moveTargets(bubble, run, speakers, names, edits, scope, ElementId.MOVE_RUN),
                    )
                )
            }
            // Merging needs a known speaker and at least one other speaker to merge with.
            if (current != null && others.isNotEmpty()) {
                add(
                    MenuItem(
                        label = MeetingStrings.mergeWith(current, names),
                        divider = true,
                        children = others.map { other ->
                            MenuItem(
                                label = MeetingStrings.person(other, names[other]),
                                element = ElementId.MERGE_SPEAKERS,
                                onClick = { scope.launch { edits.merge(current, other) } },
                            )
                        },
                    )
                )
            }
        }
    }
    // Non-system bubbles, and bubbles with no segments, get no menu.
    return emptyList()
}

/**
 * Only system-audio sentences that were recognized, carry a name and have a speaker count.
 */
fun recognizedSpeakers(sentences: List<LiveSentence>): Set<Int> =
    sentences
        .filter { it.channel == SourceKind.SYSTEM && it.recognized && it.name != null }
        .mapNotNull { it.speaker }
        .toSet()

/**
 * toMap keeps the last pair per ordinal, so a later name wins: sentences naming speaker 2 "A" and
 * then "B" give {2: "B"}. Sentences without a speaker or a name are skipped.
 */
fun speakerNames(sentences: List<LiveSentence>): Map<Int, String> =
    sentences
        .filter { it.channel == SourceKind.SYSTEM }
        .mapNotNull { sentence ->
            sentence.speaker?.let { ordinal -> sentence.name?.let { ordinal to it } }
        }
        .toMap()

@Composable
private fun NameSheet(
    ordinal: Int,
    name: String?,
    voiceNote: String?,
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
    initial: String? = null,
) {
    // Reset the field whenever another speaker is being named.
    var text by remember(ordinal) { mutableStateOf(initial ?: name ?: "") }
    // Passes the text exactly as typed, so it may be empty or untrimmed.
    val save = { onSave(text) }
    val focus = remember { FocusRequester() }
    // Keyed on ordinal, so focus is requested again whenever a different speaker is being named.
    LaunchedEffect(ordinal) { focus.requestFocus() }
    val title = MeetingStrings.nameTitle(ordinal, name)
    Sheet(title, onCancel, Modifier.testTag("speaker-name")) {
        Column {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(title) },
                singleLine = true,
                modifier = Modifier.focusRequester(focus).testTag("speaker-name-$ordinal"),
            )
            if (voiceNote != null) {
                Text(voiceNote)
            }
            Row {
                TextButton(onClick = onCancel) { Text("Cancel") }
                TextButton(onClick = save) { Text("Save") }
            }
        }
    }
}
