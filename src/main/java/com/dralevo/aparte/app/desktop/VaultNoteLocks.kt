package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.secrets.BiometricKeys
import com.dralevo.aparte.core.secrets.NoteLockState
import com.dralevo.aparte.core.secrets.NoteLocks
import com.dralevo.aparte.core.secrets.NotePinResult
import com.dralevo.aparte.core.secrets.SecurityState
import com.dralevo.aparte.core.secrets.vault.DataVault
import com.dralevo.aparte.core.secrets.vault.Kdf
import com.dralevo.aparte.core.secrets.vault.KeyWrap
import com.dralevo.aparte.core.secrets.vault.PinCost
import com.dralevo.aparte.core.storage.Pages
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Note locks kept in the data vault. The PIN slot is an Argon2id wrap of a
 * random lock key; each note carries an envelope with its own random key over
 * the page, wrapped to the lock key.
 */
class VaultNoteLocks(
    private val vault: DataVault,
    security: StateFlow<SecurityState>,
    scope: CoroutineScope,
    private val biometric: BiometricKeys? = null,
    private val cost: PinCost = PinCost.DEFAULT,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val random: SecureRandom = SecureRandom(),
    /**
     * Every locked envelope this device holds, keyed by the store's row id, so
     * re-wrapping after a PIN change patches the exact row it came from. Null
     * means re-wrapping is unavailable here; the change itself still commits.
     */
    private val notes: LockedNotes? = null,
    private val errors: ErrorReports = ErrorReports.shared,
) : NoteLocks {
    private val session = MutableStateFlow<Session?>(null)

    private data class Made(val configured: Boolean, val legacy: Boolean)

    private val made = MutableStateFlow(readMade())

    /**
     * The initial value is read synchronously, so collectors see the vault's lock state before
     * combine first emits. It always starts locked.
     */
    override val state: StateFlow<NoteLockState> = combine(security, session, made) { sec, s, m ->
        NoteLockState(
            available = true,
            configured = m.configured,
            legacy = m.legacy,
            unlocked = s != null,
            touchId = sec.touchId && m.configured,
        )
    }.stateIn(scope, SharingStarted.Eagerly, NoteLockState(
        available = true,
        configured = made.value.configured,
        legacy = made.value.legacy,
        touchId = security.value.touchId && made.value.configured,
    ))

    override suspend fun create(pin: String): NotePinResult = reported(withContext(io) {
        // Only one lock at a time.
        if (lockSlot() != null) return@withContext NotePinResult.FAILED
        // The note PIN must differ from the app PIN.
        if (sameAsApp(pin)) return@withContext NotePinResult.SAME_AS_APP
        val key = ByteArray(KEY).also(random::nextBytes)
        val legacy = wrapLock(key, pin)
        vault.update(
            mapOf(
                LOCK to legacy.lock,
                "lock-own" to OWN,   // an own write drops any inherited claim
                PREVIOUS to null,    // a fresh lock carries no old lineage
                "lock-ids" to fingerprint(key),
            ),
        )
        made.value = readMade()
        // The session is keyed by the new blob, which seal writes into every envelope.
        session.value = Session(pin = pin, keys = mutableMapOf(legacy.lock to key), own = legacy.lock)
        rememberForTouch(key)
        NotePinResult.DONE
    })

    override suspend fun unlock(pin: String, envelope: String?): Boolean = withContext(io) {
        val current = session.value
        val slots = slotsOrEmpty()
        val own = slots[LOCK]
        // The lock this PIN opens wins. Its copies (`lock-prev`) serve notes
        // locked before a later PIN change.
        val derived = own?.let { ownKeys(it, slots[PREVIOUS], pin) }
        if (own != null && derived != null) {
            val (ownKey, inherited) = derived
            // Keys adopted earlier in this session are kept alongside the own key and its chained
            // copies.
            session.value = Session(
                pin = pin,
                keys = (current?.keys.orEmpty() + (own to ownKey) + previous(inherited)).toMutableMap(),
                own = own,
            )
            remember(slots, listOf(ownKey) + inherited)
            rememberForTouch(ownKey)
            return@withContext true
        }
        // Otherwise the envelope carries the lock it needs. A device holding a
        // lock but no `lock-ids` lineage takes none, and a key the lineage
        // already knows is refused.
        val incoming = envelope?.let(::blobOf) ?: return@withContext false
        // Without lineage there is nothing to check an incoming key against, so a device that
        // already has a lock adopts none.
        if (own != null && "lock-ids" !in slots) return@withContext false
        val received = unwrapLock(incoming, pin) ?: return@withContext false
        // A key already in the lineage was held here before. A blob wrapping it under another PIN
        // is not adopted again.
        if (fingerprint(received) in ids(slots)) return@withContext false
        if (own == null) {
            vault.update(
                mapOf(
                    LOCK to incoming,
                    // Left unmarked (legacy) when the PIN is also the app PIN.
                    "lock-own" to if (sameAsApp(pin)) null else OWN,
                    PREVIOUS to null,
                    "lock-ids" to fingerprint(received),
                ),
            )
            made.value = readMade()
            rememberForTouch(received)
        }
        session.value = Session(
            pin = pin,
            keys = (current?.keys.orEmpty() + (incoming to received)).toMutableMap(),
            own = current?.own ?: incoming,
        )
        true
    }

    override suspend fun change(current: String, new: String): NotePinResult = reported(withContext(io) {
        // An unreadable vault fails the change instead of reporting a wrong PIN.
        val slots = runCatching { vault.slots() }.getOrNull() ?: return@withContext NotePinResult.FAILED
        val lock = slots[LOCK] ?: return@withContext NotePinResult.FAILED
        val (key, inherited) = ownKeys(lock, slots[PREVIOUS], current)
            ?: return@withContext NotePinResult.WRONG_PIN
        if (sameAsApp(new)) return@withContext NotePinResult.SAME_AS_APP
        // The own key can also appear among the inherited keys. Deduplicating by hex keeps each
        // key once in the chained copy.
        val retired = (listOf(key) + inherited).distinctBy { DataVault.hex(it) }
        val next = ByteArray(KEY).also(random::nextBytes)
        val rotated = wrapLock(next, new, retired)
        // Lock, chained copies, own marker, lineage and the cleared Touch
        // mark land in one update.
        vault.update(
            mapOf(
                LOCK to rotated.lock,
                PREVIOUS to rotated.previous,
                "lock-own" to OWN,
                "lock-ids" to (ids(slots) + (retired + next).map(::fingerprint)).joinToString(","),
                "lock-touch" to null, // re-marked below for the new key
            ),
        )
        made.value = readMade()
        session.value = Session(
            pin = new,
            keys = (mapOf(rotated.lock to next) + previous(retired)).toMutableMap(),
            own = rotated.lock,
        )
        rememberForTouch(next)
        // Carry notes under retired keys over to the new lock; failures there
        // do not fail the change.
        reseal(retired, rotated.lock, next)
        NotePinResult.DONE
    })

    override suspend fun remove(current: String): NotePinResult = reported(withContext(io) {
        val lock = lockSlot() ?: return@withContext NotePinResult.FAILED
        // Only the current lock blob is checked; the chained copies play no part in removal.
        if (unwrapLock(lock, current) == null) return@withContext NotePinResult.WRONG_PIN
        // Clear every lock slot in one update.
        vault.update(
            mapOf(
                LOCK to null,
                "lock-touch" to null,
                "lock-own" to null,
                PREVIOUS to null,
                "lock-ids" to null,
            ),
        )
        made.value = readMade()
        session.value = null
        NotePinResult.DONE
    })

    /**
     * DONE reports nothing. Every other result is reported under NOTE_PIN before it is returned.
     */
    private fun reported(result: NotePinResult): NotePinResult = result.also {
        when (it) {
            NotePinResult.WRONG_PIN -> errors.report(ErrorArea.NOTE_PIN, ErrorKind.WRONG_PASSWORD)
            NotePinResult.SAME_AS_APP -> errors.report(ErrorArea.NOTE_PIN, ErrorKind.INVALID_INPUT)
            NotePinResult.FAILED -> errors.report(ErrorArea.NOTE_PIN, ErrorKind.UNEXPECTED)
            else -> {}
        }
    }

    override suspend fun unlockWithTouchId(): Boolean = withContext(io) {
        val keys = biometric ?: return@withContext false
        val slots = slotsOrEmpty()
        val sealed = slots["lock-touch"] ?: return@withContext false
        val own = slots[LOCK] ?: return@withContext false
        val tag = vault.touchTag() ?: return@withContext false
        val key = runCatching {
            keys.open(tag, TouchIdStrings.REASON, Base64.getDecoder().decode(sealed))
        }.getOrNull() ?: return@withContext false
        // Only the current key is restored. Keys from `lock-prev` and adopted blobs stay
        // unavailable until a PIN unlock.
        session.value = Session(pin = null, keys = mutableMapOf(own to key), own = own)
        true
    }

    override fun lockAll() {
        session.value = null
    }

    private fun lockSlot(): String? =
        runCatching { vault.slots()[LOCK] }.getOrNull()

    private fun readMade(): Made {
        val slots = slotsOrEmpty()
        val has = LOCK in slots
        // Legacy means a lock exists without the own marker, as left by a received PIN equal to
        // the app PIN.
        return Made(configured = has, legacy = has && "lock-own" !in slots)
    }

    /** Whether the PIN also opens the vault as the app PIN. */
    private fun sameAsApp(pin: String): Boolean =
        vault.hasPin() && runCatching { vault.unlockPin(pin) }.isSuccess

    /** The note lock blob an envelope carries, or null when it is not a locked envelope. */
    private fun blobOf(envelope: String): String? = lines(envelope)?.firstOrNull()?.ifEmpty { null }

    /**
     * The blob followed by the two record lines of a valid locked envelope,
     * or null when the text is not one.
     */
    private fun lines(envelope: String): List<String>? {
        if (!Pages.isLocked(envelope)) return null
        // An envelope is the header line followed by the blob, the wrapped note key and the Base64
        // body. The trailing newline is dropped before splitting.
        val lines = envelope.removePrefix("aparte-locked-v1\n").trimEnd('\n').split('\n')
        return lines.takeIf { it.size == 3 }
    }

    // --- envelopes ------------------------------------------------------

    override suspend fun seal(text: String): String? = withContext(io) {
        val open = session.value ?: return@withContext null
        val key = open.keys[open.own] ?: return@withContext null
        // Each seal uses a fresh note key and nonce, so a nonce never repeats under one key.
        val note = ByteArray(KEY).also(random::nextBytes)
        val nonce = ByteArray(NONCE).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(note, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(AAD)
        val ciphertext = cipher.doFinal(Pages.normalize(text).encodeToByteArray())
        // The body is nonce followed by ciphertext and tag, which is the layout open() reads back.
        val body = nonce + ciphertext
        buildString {
            append("aparte-locked-v1\n")
            append(open.own).append('\n')
            append(KeyWrap.wrap(note, key, NOTE, random)).append('\n')
            append(Base64.getEncoder().encodeToString(body)).append('\n')
        }
    }

    override suspend fun open(envelope: String): String? = withContext(io) {
        val opened = session.value ?: return@withContext null
        val lines = lines(envelope) ?: return@withContext null
        val blob = lines[0]
        // The blob's own key first, then every other key of the session, then
        // a blob from another device that the session PIN opens.
        val keys = (listOfNotNull(opened.keys[blob]) + opened.keys.values).distinct()
        val note = keys.firstNotNullOfOrNull { key -> runCatching { KeyWrap.unwrap(lines[1], key, NOTE) }.getOrNull() }
            ?: received(opened, blob)?.let { key -> runCatching { KeyWrap.unwrap(lines[1], key, NOTE) }.getOrNull() }
            ?: return@withContext null
        val body = runCatching { Base64.getDecoder().decode(lines[2]) }.getOrNull()
            ?: return@withContext null
        // Shorter than the nonce plus the GCM tag cannot be a valid body.
        if (body.size < NONCE + TAG_BITS / 8) return@withContext null
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The nonce is the first NONCE bytes of the body; the ciphertext and tag follow it.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(note, "AES"), GCMParameterSpec(TAG_BITS, body, 0, NONCE))
            cipher.updateAAD(AAD)
            cipher.doFinal(body, NONCE, body.size - NONCE).decodeToString()
        } catch (_: AEADBadTagException) {
            null
        }
    }

    /**
     * Adopts a lock blob minted on another device when the session PIN opens
     * it here and its key is not already in the `lock-ids` lineage.
     */
    private fun received(session: Session, blob: String): ByteArray? {
        // A Touch ID session holds no PIN, so it can only open envelopes under keys it already
        // has.
        val pin = session.pin ?: return null
        val key = unwrapLock(blob, pin) ?: return null
        if (fingerprint(key) in ids(slotsOrEmpty())) return null
        // Caching the key under its blob lets later opens of the same blob hit the first lookup
        // without another Argon2id run.
        return key.also { session.keys[blob] = it }
    }

    // Re-encrypts notes a retired key still guards under the new lock. A
    // failed listing or a failed replace leaves those notes as they were.
    private suspend fun reseal(retired: List<ByteArray>, lock: String, next: ByteArray) {
        val store = notes ?: return
        // Cancellation is rethrown so the coroutine still stops. Any other listing failure leaves
        // every note as it was.
        val envelopes = try { store.envelopes() } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyMap() }
        for ((id, envelope) in envelopes) {
            val lines = lines(envelope) ?: continue
            // Envelopes already naming the new lock blob need no rewrap.
            if (lines[0] == lock) continue // already under this lock
            val noteKey = retired.firstNotNullOfOrNull { key ->
                runCatching { KeyWrap.unwrap(lines[1], key, NOTE) }.getOrNull()
            } ?: continue
            val resealed = buildString {
                append("aparte-locked-v1\n")
                append(lock).append('\n')
                append(KeyWrap.wrap(noteKey, next, NOTE, random)).append('\n')
                // The body is kept as is. The page key is unchanged; only its wrap moves to the
                // new lock key.
                append(lines[2]).append('\n')
            }
            try {
                store.replace(id, envelope, resealed)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // This note keeps the old blob; one bad row must not stop the
                // notes behind it.
            }
        }
    }

    /** Seals the lock key for Touch ID so a later unlock needs no PIN. */
    private fun rememberForTouch(key: ByteArray) {
        val keys = biometric ?: return
        val slots = slotsOrEmpty()
        // Only where Touch ID is set up and no sealed copy exists yet.
        if ("touch" !in slots || "lock-touch" in slots) return
        val tag = vault.touchTag() ?: return
        // A failed Touch ID seal is ignored; the PIN still unlocks.
        val seal = runCatching { keys.seal(tag, key) }.getOrNull() ?: return
        vault.mark("lock-touch", Base64.getEncoder().encodeToString(seal))
    }

    /** Records fingerprints of keys this session holds but the lineage does
     *  not know yet. Best effort: a failed write is ignored. */
    private fun remember(slots: Map<String, String>, keys: List<ByteArray>) {
        val known = ids(slots)
        // Because `known` is a set, `all` grows only when a fingerprint is new.
        val all = known + keys.map(::fingerprint)
        // Skip the write when nothing is new.
        if (all.size == known.size) return
        runCatching { vault.mark("lock-ids", all.joinToString(",")) }
    }

    private fun slotsOrEmpty(): Map<String, String> = runCatching { vault.slots() }.getOrDefault(emptyMap())

    private fun ids(slots: Map<String, String>): Set<String> =
        slots["lock-ids"].orEmpty().split(',').filter(String::isNotEmpty).toSet()

    /** Truncated SHA-256 of the lock key under a fixed prefix. */
    private fun fingerprint(key: ByteArray): String =
        DataVault.hex(MessageDigest.getInstance("SHA-256").digest(ID + key).copyOf(ID_BYTES))

    /** Retained keys as `lock-prev:N` session entries. */
    private fun previous(keys: List<ByteArray>): Map<String, ByteArray> =
        keys.mapIndexed { index, key -> "$PREVIOUS:$index" to key }.toMap()

    /**
     * Wraps the key under a fresh PIN-derived KEK; retired keys are joined and
     * wrapped into one `lock-prev` blob under the same head.
     */
    private fun wrapLock(key: ByteArray, pin: String, retired: List<ByteArray> = emptyList()): Wrapped {
        val salt = ByteArray(SALT).also(random::nextBytes)
        val kek = Kdf.hkdf(Kdf.argon2id(pin, salt, cost), INFO)
        val head = "$KDF:${cost.memoryKiB}:${cost.iterations}:${cost.parallelism}:" +
            Base64.getEncoder().encodeToString(salt)
        // Retired keys are concatenated in order. ownKeys splits them back into KEY-sized chunks,
        // so every entry must be exactly 32 bytes.
        val joined = retired.takeIf { it.isNotEmpty() }?.reduce { acc, item -> acc + item }
        val older = joined?.let { "$head:" + KeyWrap.wrap(it, kek, PREVIOUS, random) }
        return Wrapped("$head:" + KeyWrap.wrap(key, kek, LOCK, random), older)
    }

    /**
     * `previous` is null when no keys were retired.
     */
    private class Wrapped(val lock: String, val previous: String?)

    /**
     * A blob is "a2id:memoryKiB:iterations:parallelism:salt:wrapped". Any other field count or tag
     * is not a lock blob.
     */
    private fun parts(blob: String): List<String>? =
        blob.split(':').takeIf { it.size == 6 && it[0] == KDF }

    /** Derives the KEK a lock slot carries; implausible cost parameters or a
     *  corrupt slot yield null. */
    private fun derive(parts: List<String>, pin: String): ByteArray? = runCatching {
        val remote = PinCost(parts[1].toInt(), parts[2].toInt(), parts[3].toInt())
        // The cost fields come from the blob, possibly minted elsewhere. They are bounded before
        // Argon2id runs: 8 KiB to 4,194,304 KiB (4 GiB) of memory, 1 to 64 iterations and 1 to 16
        // lanes.
        if (remote.memoryKiB !in 8..4_194_304) return null
        if (remote.iterations !in 1..64) return null
        if (remote.parallelism !in 1..16) return null
        Kdf.hkdf(Kdf.argon2id(pin, Base64.getDecoder().decode(parts[4]), remote), INFO)
    }.getOrNull()

    private fun unwrapLock(blob: String, pin: String): ByteArray? {
        val parts = parts(blob) ?: return null
        val kek = derive(parts, pin) ?: return null
        return runCatching { KeyWrap.unwrap(parts[5], kek, LOCK) }.getOrNull()
    }

    /**
     * The lock key a PIN opens, plus the keys from earlier PIN changes chained
     * in `lock-prev`.
     */
    private fun ownKeys(lock: String, older: String?, pin: String): Pair<ByteArray, List<ByteArray>>? {
        val parts = parts(lock) ?: return null
        val kek = derive(parts, pin) ?: return null
        val key = runCatching { KeyWrap.unwrap(parts[5], kek, LOCK) }.getOrNull() ?: return null
        val previousParts = older?.let { parts(it) } ?: return key to emptyList()
        // The same head means the same KEK; skip a second derivation.
        val previousKek = if (previousParts.subList(0, 5) == parts.subList(0, 5)) kek else derive(previousParts, pin)
        val joined = previousKek?.let { runCatching { KeyWrap.unwrap(previousParts[5], it, PREVIOUS) }.getOrNull() }
        // The chained copy must be a non-empty whole number of 32-byte keys, e.g. 96 bytes splits
        // into three keys. Anything else drops the retired keys, but the PIN still opens the
        // current key.
        if (joined != null && joined.isNotEmpty() && joined.size % KEY == 0) {
            return key to (0 until joined.size / KEY).map { joined.copyOfRange(it * KEY, (it + 1) * KEY) }
        }
        return key to emptyList()
    }

    /**
     * Keys map a lock blob, or a `lock-prev:N` name, to its key. New envelopes are sealed under
     * the key that `own` names.
     */
    private class Session(val pin: String?, val keys: MutableMap<String, ByteArray>, val own: String)

    private companion object {
        const val KDF = "a2id"
        const val KEY = 32
        const val NONCE = 12
        const val SALT = 16
        const val TAG_BITS = 128
        const val ID_BYTES = 16
        const val LOCK = "lock"
        const val PREVIOUS = "lock-prev"
        const val NOTE = "note"
        const val OWN = "1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        val INFO = "aparte-lock-v1".encodeToByteArray()
        val AAD = "aparte-note-v1".encodeToByteArray()
        val ID = "aparte-lock-id-v1".encodeToByteArray()
    }
}
