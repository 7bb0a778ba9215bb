package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.SpeakerSource
import com.dralevo.aparte.core.storage.PlannedSpeaker
import com.dralevo.aparte.core.storage.SpeakerLayout

/**
 * Decides what the conversation's speakers *become* after diarization — the reconciliation
 * between the speakers already stored and the component's fresh clustering, which groups
 * sentences by its own labels.
 */
object SpeakerLayoutPlanner {
  /**
   * First key for speakers the user assigned sentences to that no cluster was claimed for,
   * kept far above any cluster label so the two never collide.
   */
  private const val USER_KEYS = 1_000_000

  /**
   * @param segments what is stored now
   * @param clusters the component's verdict on each segment this run touched, keyed by id
   * @param colors how many avatar colours there are to cycle through
   * @param ordinals stored speaker id to its ordinal in the conversation — how the user reads
   *   speakers, and the order they are listed in
   * @param withNames stored speakers the user has named, who are served first when clusters
   *   are dealt out
   */
  fun plan(
    segments: List<Segment>,
    clusters: Map<Long, Int>,
    colors: Int,
    ordinals: Map<Long, Int> = emptyMap(),
    withNames: Set<Long> = emptySet(),
  ): SpeakerLayout {
    val named = segments.filter { it.speakerId != null }
    val firstOf = named.groupBy { it.speakerId!! }.mapValues { (_, ours) -> ours.minOf { it.startMs } }

    // How much each stored speaker overlaps each cluster, measured by *time spoken*, not
    // utterance count.
    val overlaps = named
      .mapNotNull { segment ->
        val cluster = clusters[segment.id] ?: return@mapNotNull null
        (segment.speakerId!! to cluster) to (segment.endMs - segment.startMs)
      }
      .groupingBy { it.first }
      .fold(0L) { time, (_, ms) -> time + ms }

    // A cluster can only be claimed once, and a speaker claims at most one. Speakers the user
    // named are dealt with first; then the one who spoke most, then the one heard earliest.
    val claimed = mutableMapOf<Int, Long>()
    // Unnamed speakers sort after named ones, then longer overlap first, then earlier first
    // speech; getValue cannot fail because every overlap key comes from a segment with a speaker.
    val deals = overlaps.entries.sortedWith(
      compareBy(
        { it.key.first !in withNames },
        { -it.value },
        { firstOf.getValue(it.key.first) },
      ),
    )
    for ((pair, _) in deals) {
      val (speaker, cluster) = pair
      // Greedy one-to-one: if A overlaps cluster 3 for 5000 ms and B for 2000 ms, A takes 3 and B
      // only gets a different cluster.
      if (cluster in claimed || speaker in claimed.values) continue
      claimed[cluster] = speaker
    }
    // Inverted to speaker to key, so the later putIfAbsent never displaces a claimed cluster.
    val keys = claimed.entries.associate { (cluster, speaker) -> speaker to cluster }.toMutableMap()

    // Speakers the user assigned sentences to keep a key of their own even without a cluster;
    // no two are given the same key, in order of first speech.
    named
      .filter { it.speakerSource == SpeakerSource.USER }
      .map { it.speakerId!! }
      .distinct()
      .sortedBy { firstOf.getValue(it) }
      .forEachIndexed { i, speaker -> keys.putIfAbsent(speaker, USER_KEYS + i) }

    // Sentences the user did not assign follow the clustering.
    val assignments = segments
      .filterNot { it.speakerSource == SpeakerSource.USER }
      .mapNotNull { segment -> clusters[segment.id]?.let { segment.id to it } }
      .toMap()

    // Every sentence's place in listening order once the guesses are applied: a speaker is
    // introduced where a sentence first belongs to it, named or not.
    val seenAt = mutableMapOf<Int, Long>()
    segments.forEach { segment ->
      val key = when {
        // A user sentence whose speaker is null or has no key introduces nobody.
        segment.speakerSource == SpeakerSource.USER -> segment.speakerId?.let { keys[it] }
        else -> assignments[segment.id]
      }
      if (key != null) seenAt[key] = minOf(seenAt[key] ?: Long.MAX_VALUE, segment.startMs)
    }

    // Stored speakers keep their ordinal order; new ones follow in order of first speech.
    val existing = keys.entries.associate { (speaker, key) -> key to speaker }
    // Speakers with no stored ordinal sort after all stored ones, tied by first speech; colors
    // must be positive, since zero fails the modulo.
    val speakers = seenAt.entries
      .sortedWith(
        compareBy(
          { existing[it.key]?.let { stored -> ordinals[stored] } ?: Int.MAX_VALUE },
          { it.value },
        ),
      )
      .mapIndexed { i, (key, _) -> PlannedSpeaker(key, existing[key], i + 1, i % colors) }
    // Assignments leave out user sentences and sentences this run gave no cluster.
    return SpeakerLayout(speakers, assignments)
  }
}
