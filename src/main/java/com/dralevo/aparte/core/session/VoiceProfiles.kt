package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.diarization.KnownVoice
import com.dralevo.aparte.core.diarization.VoiceMatcher
import com.dralevo.aparte.core.secrets.Sealer
import com.dralevo.aparte.core.storage.SpeakerNames
import com.dralevo.aparte.core.storage.VoiceProfileStore
import com.dralevo.aparte.core.storage.VoiceSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf

/**
 * People Aparte recognizes by voice. Embeddings are sealed at rest and open
 * only transiently to feed the matcher; deleting the store takes them all.
 *
 * Holding and naming held voices depend on the user allowing voice memory:
 * while it is off, [held] and [named] do nothing.
 */
class VoiceProfiles(
    private val store: VoiceProfileStore,
    private val sealer: Sealer,
    private val clock: WallClock,
    private val availability: Flow<Boolean> = flowOf(true),
    private val onSaved: (VoiceSave) -> Unit = {},
) {
    /** Known people, as the store reports them. */
    fun observe(): Flow<List<VoiceSummary>> = store.observe()

    /** True while the user allows voice memory. */
    fun observeAvailable(): Flow<Boolean> = availability

    /** True while the user allows voice memory. */
    fun observeEnabled(): Flow<Boolean> = availability

    // Reads the current value once rather than observing.
    suspend fun available(): Boolean = availability.first()

    suspend fun enabled(): Boolean = available()

    /** The vectors a capture pass matches against. */
    suspend fun known(): List<KnownVoice> =
        store.voices().mapNotNull { stored ->
            open(stored.sealed)?.let { KnownVoice(stored.id, stored.name, it) }
        }

    /**
     * Names a voice for recognition at rest. Saving an existing name blends the
     * new sample in by speech share.
     */
    suspend fun save(
        name: String,
        vector: FloatArray,
        speechMs: Long,
    ): Long? {
        // A rejected name saves nothing, fires no onSaved and returns null.
        val title = SpeakerNames.clean(name) ?: return null
        val now = clock.epochMillis()
        // Looked up by the cleaned title, so raw names that clean to the same title share one
        // profile.
        val existing = store.byName(title)
        if (existing != null) {
            // Blend by speech share only when the stored print can take this one;
            // when it cannot the sample replaces it outright rather than being
            // mixed across spaces it was never on.
            val previous = open(existing.sealed)?.takeIf { it.size == vector.size }
            if (previous != null) {
                // Totals add up: 60_000 ms stored plus 20_000 ms new records 80_000 ms.
                val blended = VoiceMatcher.merge(previous, existing.speechMs, vector, speechMs)
                store.update(
                    id = existing.id,
                    sealed = sealer.seal(VoiceMatcher.encode(blended)),
                    speechMs = existing.speechMs + speechMs,
                    meetings = existing.meetings + 1,
                    now = now,
                )
            } else {
                // The replacing sample's speech time becomes the whole total, but the meeting
                // count still grows.
                store.update(
                    id = existing.id,
                    sealed = sealer.seal(VoiceMatcher.encode(vector)),
                    speechMs = speechMs,
                    meetings = existing.meetings + 1,
                    now = now,
                )
            }
            onSaved(VoiceSave.MERGED)
            return existing.id
        }
        val id =
            store.insert(
                name = title,
                sealed = sealer.seal(VoiceMatcher.encode(vector)),
                speechMs = speechMs,
                now = now,
            )
        onSaved(VoiceSave.CREATED)
        return id
    }

    /**
     * Holds a meeting's unnamed voice in the inert vault for the timed-out
     * grace window. Nothing here recognizes: there is nothing to match against.
     */
    suspend fun hold(
        speakerId: Long,
        vector: FloatArray,
        speechMs: Long,
    ) {
        // Holding does not check voice memory; only naming and listing are gated.
        store.hold(
            speakerId = speakerId,
            sealed = sealer.seal(VoiceMatcher.encode(vector)),
            speechMs = speechMs,
            now = clock.epochMillis(),
        )
    }

    /** Whether a voice is held for [speakerId] and still inside the grace window. */
    suspend fun holds(speakerId: Long): Boolean = store.held(speakerId)?.let { fresh(it.createdAt) } ?: false

    /**
     * The subset of [speakerIds] voice memory holds right now.
     * Empty while voice memory is off.
     */
    suspend fun held(speakerIds: Collection<Long>): Set<Long> {
        // The gate lives here; holds() itself does not check voice memory.
        if (!enabled()) return emptySet()
        return speakerIds.filter { holds(it) }.toSet()
    }

    /** Deletes a held attempt. Users discard voices; the vault drops them too. */
    suspend fun letGo(speakerId: Long) = store.letGo(speakerId)

    /**
     * Promotes a held attempt into a named profile, then forgets it. Returns
     * false when nothing usable was held — window elapsed, too little speech,
     * no longer decodable — so the caller can stay honest about what stuck.
     */
    suspend fun named(
        speakerId: Long,
        name: String,
    ): Boolean {
        if (!enabled()) return false
        // The held attempt is consumed on every path past this point: a false result still deletes
        // it, so naming cannot be retried.
        val held = store.held(speakerId) ?: return false
        // Cleared first: an attempt saves or ends, it does not linger.
        store.letGo(speakerId)
        // At least 20 seconds of speech before a held voice may be named.
        if (!fresh(held.createdAt) || held.speechMs < 20_000L) return false
        // A held voice 20_000 ms or longer and inside the window can still fail here if it no
        // longer opens.
        val vector = open(held.sealed) ?: return false
        return save(name, vector, held.speechMs) != null
    }

    /** Drops anything held past the grace window. */
    suspend fun purge() = store.letGoBefore(clock.epochMillis() - HOLD_MS)

    /**
     * Folds a confirmed interpretation back into a matched profile.
     *
     * Runs without requiring voice memory to be on, but enrolls nothing new: it
     * only refines a profile the user already holds. A session that had memory on
     * for the speaker continues to learn them after the toggle is flipped off.
     */
    suspend fun refine(
        id: Long,
        vector: FloatArray,
        speechMs: Long,
    ) {
        val stored = store.byId(id) ?: return
        // A missing profile, an unreadable print or a size mismatch ends the call silently,
        // without onSaved.
        val previous = open(stored.sealed)?.takeIf { it.size == vector.size } ?: return
        val blended = VoiceMatcher.merge(previous, stored.speechMs, vector, speechMs)
        store.update(
            id = id,
            sealed = sealer.seal(VoiceMatcher.encode(blended)),
            speechMs = stored.speechMs + speechMs,
            meetings = stored.meetings + 1,
            now = clock.epochMillis(),
        )
        onSaved(VoiceSave.REFINED)
    }

    /** Renames, refusing a name SpeakerNames rejects or one taken by another person. */
    suspend fun rename(
        id: Long,
        name: String,
    ): Boolean {
        val title = SpeakerNames.clean(name) ?: return false
        val taken = store.byName(title)
        // Renaming a person to their own current name passes.
        if (taken != null && taken.id != id) return false
        store.rename(id, title, clock.epochMillis())
        return true
    }

    // The key stays while any profile or held voice is still sealed with it.
    suspend fun delete(id: Long) {
        store.delete(id)
        // Destroys the stored key once nothing remains sealed, held voices included.
        if (store.count() == 0 && store.heldCount() == 0) sealer.forget()
    }

    suspend fun deleteAll() {
        store.deleteAll()
        // Bystander voices go with them: the vault is not a second, quieter
        // memory of the same people.
        store.letGoAll()
        // Forgotten only after both stores are emptied, so nothing sealed outlives its key.
        sealer.forget()
    }

    // Inclusive: a hold aged exactly HOLD_MS still counts as fresh.
    private fun fresh(createdAt: Long): Boolean =
        clock.epochMillis() - createdAt <= HOLD_MS

    // Any failure to open or decode, such as a forgotten key, yields null, so callers treat an
    // unreadable print as if nothing were stored.
    private suspend fun open(sealed: ByteArray): FloatArray? =
        runCatching { sealer.open(sealed) }.getOrNull()?.let(VoiceMatcher::decode)

    /** Inert-vault grace window: 30 days. */
    companion object {
        // 30 × 24 × 60 × 60 × 1000 = 2_592_000_000 ms, which exceeds Int.MAX_VALUE; the leading L
        // keeps the product in Long.
        const val HOLD_MS: Long = 30L * 24 * 60 * 60 * 1000
    }
}
