package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.NameSource
import com.dralevo.aparte.core.model.Speaker
import com.dralevo.aparte.core.model.SpeakerSource
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.SpeakerColors
import com.dralevo.aparte.core.storage.SpeakerNames

/**
 * The bookkeeping a live session keeps while it runs — which diarizer **label** lands on
 * which database [speaker][Speaker], what people are called, and which enrolled voice each
 * one is linked to.
 *
 * A label resolves to a speaker id through [speakerOf] once [promote] has given it one. A
 * new speaker's ordinal is one past the highest ordinal in use, and its colour follows from
 * that ordinal. An ordinal may be missing once speakers have been merged, so render these
 * sparsely.
 *
 * [set] is the one way to name a speaker: a person typed the name, or a voice was
 * recognised — [NameSource.VOICE] marks the latter, and [recognized] reports it.
 *
 * Segments written before their label has a speaker are parked with [wait]; [promote] then
 * turns every visible label into a speaker, assigns the parked segments to it and returns
 * which segments went with which speaker.
 */
class SpeakerBook(
    private val repository: MeetingRepository,
    private val meetingId: Long,
    private val colors: Int,
) {
    private val speakerOfLabel = HashMap<Int, Long>()
    private val ordinals = HashMap<Long, Int>()
    private val pending = HashMap<Int, MutableList<Long>>()
    private val names = HashMap<Long, String>()
    private val links = HashMap<Long, Long>()
    private val recognized = HashSet<Long>()

    fun ordinal(speakerId: Long): Int? = ordinals[speakerId]

    /** Every ordinal in use, ascending. */
    fun ordinals(): List<Int> = ordinals.values.sorted()

    /** A snapshot of every tracked speaker's ordinal, by speaker id. */
    fun ordinalsById(): Map<Long, Int> = ordinals.toMap()

    fun name(speakerId: Long): String? = names[speakerId]

    fun named(): Set<Long> = names.keys.toSet()

    fun ids(): Set<Long> = ordinals.keys.toSet()

    /** Whether [speakerId] carries a name a recognised voice gave it rather than a person typing it. */
    fun recognized(speakerId: Long): Boolean = speakerId in recognized

    /** The enrolled voice [speakerId] is linked to, or null when it has none. */
    fun voiceOf(speakerId: Long): Long? = links[speakerId]

    /** Whether [speakerId] was named by a person, deliberately. */
    fun namedByUser(speakerId: Long): Boolean = speakerId in names && speakerId !in recognized

    /** Names [ordinal]'s speaker as the user, which drops any link the speaker had. */
    suspend fun name(ordinal: Int, name: String?) {
        // An ordinal with no speaker is ignored silently and nothing is written.
        val speakerId = idOf(ordinal) ?: return
        set(speakerId, name, NameSource.USER, voice = null)
    }

    /**
     * Names or renames a speaker: writes the cleaned name through the repository, forgets
     * whatever link and recognition the speaker had, then records the cleaned name, [voice]
     * as its link, and whether a voice named it. A name that cleans to null unnames it.
     */
    suspend fun set(speakerId: Long, name: String?, source: NameSource, voice: Long?) {
        val clean = SpeakerNames.clean(name)
        // The repository is written before any in-memory state, so if the write throws, the book
        // keeps its previous name, link and recognition.
        repository.nameSpeaker(meetingId, speakerId, clean, source, voice)
        links.remove(speakerId)
        recognized.remove(speakerId)
        if (clean == null) {
            names.remove(speakerId)
            return
        }
        names[speakerId] = clean
        if (voice != null) links[speakerId] = voice
        if (source == NameSource.VOICE) recognized.add(speakerId)
    }

    fun speakerOf(label: Int?): Long? = label?.let(speakerOfLabel::get)

    /**
     * This is a linear scan, and it returns the first speaker found with this ordinal.
     */
    fun idOf(ordinal: Int): Long? = ordinals.entries.firstOrNull { it.value == ordinal }?.key

    /** Parks segment [segmentId] under [label] until that label gets a speaker. */
    fun wait(label: Int, segmentId: Long) {
        pending.getOrPut(label) { mutableListOf() }.add(segmentId)
    }

    /**
     * Turns every visible label that has no speaker into one, assigns the segments waiting
     * under it to that speaker, and returns which segments each new speaker took.
     */
    suspend fun promote(visible: Set<Int>): Map<Long, List<Long>> {
        val attached = mutableMapOf<Long, List<Long>>()
        // Sorting makes labels promoted together take ordinals in label order, so the lowest label
        // gets the lowest new ordinal.
        visible.sorted().forEach { label ->
            if (speakerOfLabel.containsKey(label)) return@forEach
            val speaker = create()
            speakerOfLabel[label] = speaker.id
            // A label with nothing parked still gets its speaker, and it appears in the result
            // with an empty list.
            val tokens = pending.remove(label).orEmpty()
            repository.assignSpeaker(tokens, speaker.id, SpeakerSource.AUTO)
            attached[speaker.id] = tokens
        }
        return attached
    }

    /**
     * Folds speaker [from] into speaker [into], and the rows follow. Returns the ids as
     * `(from, into)`, or null when either ordinal names no speaker or they are the same one.
     */
    suspend fun merge(from: Int, into: Int): Pair<Long, Long>? {
        val fromId = idOf(from) ?: return null
        val intoId = idOf(into) ?: return null
        if (fromId == intoId) return null
        // The rows are merged before the in-memory maps change, so a failing merge leaves the book
        // as it was.
        repository.mergeSpeakers(meetingId, fromId, intoId)
        // Labels that pointed at the merged-away speaker now resolve to the survivor, so later
        // segments under them land there.
        speakerOfLabel.entries.forEach { if (it.value == fromId) it.setValue(intoId) }
        ordinals.remove(fromId)
        // The survivor keeps its own name; only when it has none does it take the
        // merged-away speaker's, together with that speaker's link and recognition.
        val droppedName = names.remove(fromId)
        val droppedLink = links.remove(fromId)
        val droppedRecognition = recognized.remove(fromId)
        if (droppedName != null && intoId !in names) {
            names[intoId] = droppedName
            if (droppedLink != null) links[intoId] = droppedLink
            if (droppedRecognition) recognized.add(intoId)
        }
        return fromId to intoId
    }

    /** Moves segments to [to] — an existing ordinal — or to a fresh speaker when it is null or names none. */
    suspend fun move(segmentIds: List<Long>, to: Int?): Long {
        // A non-null ordinal that names no speaker also creates a fresh speaker instead of
        // failing.
        val target = to?.let { ordinal -> idOf(ordinal) } ?: create().id
        repository.assignSpeaker(segmentIds, target, SpeakerSource.USER)
        // Moved segments leave every parked list, so a later promote cannot hand them back to an
        // automatic speaker.
        pending.values.forEach { it.removeAll(segmentIds.toSet()) }
        return target
    }

    /** Drops every binding and rebuilds the book from [speakers]. */
    fun reset(speakers: Collection<Speaker>) {
        // Label bindings and parked segments are dropped too, so every label seen afterwards is
        // promoted to a new speaker.
        speakerOfLabel.clear()
        pending.clear()
        ordinals.clear()
        names.clear()
        links.clear()
        recognized.clear()
        speakers.forEach { speaker ->
            ordinals[speaker.id] = speaker.ordinal
            speaker.name?.let { names[speaker.id] = it }
            speaker.profileId?.let { links[speaker.id] = it }
            if (speaker.recognized) recognized.add(speaker.id)
        }
    }

    private suspend fun create(): Speaker {
        // New ordinals are one past the highest in use and never fill gaps. With ordinals {1, 3}
        // the next is 4; with none it is 1.
        val ordinal = (ordinals.values.maxOrNull() ?: 0) + 1
        val speaker = repository.createSpeaker(meetingId, ordinal, SpeakerColors.of(ordinal, colors))
        ordinals[speaker.id] = ordinal
        return speaker
    }
}
