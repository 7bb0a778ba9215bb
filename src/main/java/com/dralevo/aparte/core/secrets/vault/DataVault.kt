package com.dralevo.aparte.core.secrets.vault

import com.dralevo.aparte.core.secrets.BiometricKeys
import com.dralevo.aparte.core.secrets.DeviceKeys
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64

/**
 * The wrapped data key and its other key slots, kept in one file that is
 * replaced atomically on every write.
 *
 * File layout (plain key=value lines under a version header):
 *   version
 *   device   = data key wrapped under the device-bound key
 *   pin      = data key wrapped under a PIN-derived key
 *   touch    = data key sealed by a biometric key
 *   rotate   = request to renew the data key
 */
class DataVault(
    private val dir: File,
    private val keys: DeviceKeys,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Serializes read-modify-write cycles within this instance only. Other instances or processes
     * writing the same file are not covered.
     */
    private val guard = Any()

    val file: File get() = File(dir, FILE)

    fun exists(): Boolean = file.isFile

    /**
     * The data key, created on first use. Fails when the file exists but
     * its device slot or device key is gone instead of creating a new key.
     */
    fun open(): ByteArray {
        synchronized(guard) { if (!exists()) return create() }

        val slots = read()
        // When a PIN is set, the device slot is gone, so this ends as Locked rather than creating
        // a new key.
        val device = slots[DEVICE] ?: throw VaultException.Locked()
        return unwrap(device, deviceKey(slots), DEVICE)
    }

    /**
     * The stored key slots without opening them; empty when there is no vault.
     */
    fun slots(): Map<String, String> = if (exists()) read() else emptyMap()

    /**
     * Whether a renewal of the data key was requested or is in flight.
     */
    fun rotationPending(): Boolean {
        val slots = slots()
        // finishRotation keeps neither ROTATE nor NEXT, so both flags clear only when a renewal
        // completes.
        return slots[ROTATE] == "1" || slots.containsKey(NEXT)
    }

    /**
     * Asks a later start to renew the data key.
     */
    fun requestRotation() {
        if (!exists()) return
        change { slots -> slots + (ROTATE to "1") }
    }

    /**
     * Drops the PIN, touch and lock slots, wraps [dek] under the device key
     * again and requests a renewal.
     */
    fun eraseAll(dek: ByteArray) {
        if (!exists()) return
        change { slots ->
            val cleared = slots - PIN - TOUCH - LOCK - LOCK_OWN - LOCK_TOUCH -
                LOCK_PREVIOUS - LOCK_IDS
            val kek = deviceKey(slots)
            cleared + (DEVICE to wrap(dek, kek, DEVICE)) + (ROTATE to "1")
        }
    }

    /**
     * Starts a renewal: the replacement data key. The first call wraps a new
     * key under the device key into the "next" slot; a retry after a crash
     * reopens the same replacement.
     */
    fun beginRotation(): ByteArray {
        synchronized(guard) {
            val slots = read()
            val kek = deviceKey(slots)

            // A retry after a crash returns the same replacement key, so anything already
            // encrypted under it stays readable.
            val pending = slots[NEXT]
            if (pending == null) {
                val next = key()
                write(slots + (NEXT to wrap(next, kek, NEXT)))
                return next
            }
            return unwrap(pending, kek, NEXT)
        }
    }

    /**
     * Completes a renewal: wraps [next] under a fresh device key (in the PIN
     * slot when one is set, which [pin] must open to [old]), rewraps the sync
     * slot, reseals the touch slot when [biometric] is given, then retires the
     * old device keys.
     */
    fun finishRotation(old: ByteArray, next: ByteArray, pin: String? = null,
        biometric: BiometricKeys? = null,
    ) {
        val account = newAccount()
        val kek = key()
        synchronized(guard) {
            val slots = read()
            val current = slots[PIN]
            // Only the CARRIED slots survive unchanged; the others are written anew below.
            val carried = slots.filterKeys { it in CARRIED }.toMutableMap()
            if (current == null) {
                carried[DEVICE] = wrap(next, kek, DEVICE)
            } else {
                // The PIN must open the old key; the slot is resealed at its own cost.
                val opened = pin?.let { runCatching { openPin(current, it, deviceKey(slots)) }.getOrNull() }
                // A missing PIN, a wrong PIN, an unreadable slot and a PIN that opens some other
                // key all end in the same Locked error, and the vault is left unchanged.
                if (pin == null || opened == null || !opened.contentEquals(old)) throw VaultException.Locked()
                carried[PIN] = pinSlot(next, pin, costOf(current), kek)
            }
            slots[SYNC]?.let {
                // If the sync slot no longer opens under [old], it is dropped, because only the
                // CARRIED slots are copied over.
                runCatching { wrap(unwrap(it, old, SYNC), next, SYNC) }.getOrNull()
                    ?.let { r -> carried[SYNC] = r }
            }
            carryTouch(slots, carried, next, kek, biometric)
            // The new device key is stored before the file names it, so a written file never
            // points at an account whose key is absent. A failed PIN check above throws before
            // this line, so nothing new is stored.
            keys.put(account, kek)
            carried[ACCOUNT] = account
            // The old account comes from the slots read before the switch, so it joins the queue
            // while the new account stays out of it.
            retiring(slots)?.let { carried[RETIRE] = it }
            write(carried)
        }
        // Runs after the guard is released and reads the file again, so it sees the account just
        // written and never deletes it.
        retire()
    }

    /**
     * Deletes the old device keys listed in the "retire" slot (comma-joined).
     * Keys whose deletion fails stay queued for the next call.
     */
    fun retire() = synchronized(guard) {
        if (!exists()) return@synchronized
        val slots = read()
        val retired = slots[RETIRE] ?: return@synchronized
        // The active account is never deleted and leaves the queue.
        val left = retired.split(',').filter { it.isNotEmpty() }.filter {
            // Because of short-circuiting, the active account is never passed to delete.
            it != slots[ACCOUNT] && runCatching { keys.delete(it) }.isFailure
        }
        // The RETIRE slot is removed once nothing is left, so the next call returns early.
        write(if (left.isEmpty()) slots - RETIRE else slots + (RETIRE to left.joinToString(",")))
    }

    /** Whether the vault carries a PIN slot. */
    fun hasPin(): Boolean = slots().containsKey(PIN)

    /**
     * Whether the device slot is gone while a PIN slot remains, so only the
     * PIN opens the data key.
     */
    fun locked(): Boolean {
        val slots = slots()
        return DEVICE !in slots && PIN in slots
    }

    /**
     * Moves [dek] behind [pin] under a fresh device key, dropping the device
     * slot. A pending "next" key is rewrapped and the touch slot resealed
     * when [biometric] is given.
     */
    fun enablePin(dek: ByteArray, pin: String, cost: PinCost = PinCost.DEFAULT,
        biometric: BiometricKeys? = null,
    ) {
        val account = newAccount()
        val kek = key()
        // The PIN derivation runs before the guard is taken, so the slow Argon2id step does not
        // block other vault calls.
        val slot = pinSlot(dek, pin, cost, kek)
        synchronized(guard) {
            val slots = read()
            val device = deviceKey(slots)
            // The old RETIRE value is dropped here and written back merged with the outgoing
            // account by retiring().
            val carried = (slots - DEVICE - NEXT - TOUCH - LOCK_TOUCH - RETIRE).toMutableMap()
            // The pending key is rewrapped under the new device key because the old device key is
            // queued for deletion.
            slots[NEXT]?.let { carried[NEXT] = wrap(unwrap(it, device, NEXT), kek, NEXT) }
            carryTouch(slots, carried, dek, kek, biometric)
            keys.put(account, kek)
            carried[ACCOUNT] = account
            carried[PIN] = slot
            retiring(slots)?.let { carried[RETIRE] = it }
            write(carried)
        }
        retire()
    }

    /**
     * Opens the data key with [pin].
     */
    fun unlockPin(pin: String): ByteArray {
        val slots = read()
        return openPin(slots[PIN] ?: throw VaultException.Damaged("no pin slot"), pin, deviceKey(slots))
    }

    /** Drops the PIN and touch slots and wraps [dek] under the device key again. */
    fun disablePin(dek: ByteArray) {
        change { slots ->
            slots - PIN - TOUCH - LOCK_TOUCH + (DEVICE to wrap(dek, deviceKey(slots), DEVICE))
        }
    }

    private fun pinSlot(dek: ByteArray, pin: String, cost: PinCost, device: ByteArray): String {
        val salt = ByteArray(SALT).also { random.nextBytes(it) }
        val kek = pinKey(pin, salt, cost, device)
        // The slot has six colon-separated fields: kdf, memory KiB, iterations, parallelism, salt,
        // wrapped key. pinParts checks for exactly six.
        return listOf(KDF, cost.memoryKiB, cost.iterations, cost.parallelism, b64(salt),
            wrap(dek, kek, PIN)).joinToString(":")
    }

    private fun pinParts(slot: String): List<String> =
        slot.split(':').takeIf { it.size == 6 && it[0] == KDF } ?: throw VaultException.Damaged("bad pin slot")

    private fun costOf(slot: String): PinCost =
        pinParts(slot).let { PinCost(it[1].toInt(), it[2].toInt(), it[3].toInt()) }

    private fun openPin(slot: String, pin: String, device: ByteArray): ByteArray {
        val p = pinParts(slot)
        val salt = Base64.getDecoder().decode(p[4])
        val kek = pinKey(pin, salt, costOf(slot), device)
        return unwrap(p[5], kek, PIN)
    }

    // Reseals the touch slot for [dek] under the new device key. Without
    // [biometric], a usable tag or a successful seal the slot is not carried.
    private fun carryTouch(
        slots: Map<String, String>,
        carried: MutableMap<String, String>,
        dek: ByteArray,
        kek: ByteArray,
        biometric: BiometricKeys?,
    ) {
        val slot = slots[TOUCH] ?: return
        val enclave = biometric ?: return
        val tag = touchTag(slot).takeIf(String::isNotEmpty) ?: return
        // This derivation matches touchKey() once ACCOUNT points at [kek], so the resealed slot
        // opens after the switch.
        val inner = wrap(dek, Kdf.hkdf(kek, TOUCH_INFO), TOUCH)
        val sealed = runCatching { enclave.seal(tag, inner.encodeToByteArray()) }.getOrNull()
        if (sealed == null) return
        carried[TOUCH] = "$TOUCH_KIND:$tag:${b64(sealed)}"
        // The lock-touch slot survives only when the touch slot itself is carried.
        slots[LOCK_TOUCH]?.let { carried[LOCK_TOUCH] = it }
    }

    // The accounts to retire: those already queued plus the current one,
    // comma-joined, or null when there are none.
    private fun retiring(slots: Map<String, String>): String? {
        // For example, retire "a,b" with account "c" gives "a,b,c". With no queue and no account,
        // the split yields only "", which is filtered out, and the result is null.
        val carried = slots[RETIRE].orEmpty().split(',') + listOfNotNull(slots[ACCOUNT])
        return carried.filter(String::isNotEmpty).distinct().joinToString(",").ifEmpty { null }
    }

    /** Whether the vault carries a touch slot. */
    fun hasTouch(): Boolean = slots().containsKey(TOUCH)

    /**
     * Seals [dek] with a new biometric key. Requires a PIN slot; the key of
     * an earlier touch slot is deleted first.
     */
    fun enableTouch(dek: ByteArray, biometric: BiometricKeys) {
        synchronized(guard) {
            val slots = read()
            if (PIN !in slots) throw VaultException.Damaged("touch id needs a pin")
            // A failure to delete the earlier key is ignored, so a stale biometric key may remain.
            slots[TOUCH]?.let { runCatching { biometric.delete(touchTag(it)) } }
            // The tag is the prefix followed by 32 hex characters from 16 random bytes.
            val tag = TOUCH_TAG_PREFIX + hex(ByteArray(ACCOUNT_BYTES).also { random.nextBytes(it) })
            // The new key is deleted again when sealing or writing fails.
            biometric.create(tag)
            var sealed = false
            try {
                // The file is read again under the guard so that slots changed since the earlier
                // read are kept, and any stale lock-touch slot is dropped.
                write(read() - LOCK_TOUCH + (TOUCH to "$TOUCH_KIND:$tag:${b64(
                    biometric.seal(tag, wrap(dek, touchKey(slots), TOUCH).encodeToByteArray()),
                )}"))
                sealed = true
            } finally {
                if (!sealed) runCatching { biometric.delete(tag) }
            }
        }
    }

    fun unlockTouch(biometric: BiometricKeys, reason: String): ByteArray {
        val slots = read()
        val slot = slots[TOUCH] ?: throw VaultException.Damaged("no touch slot")
        val p = slot.split(':')
        if (p.size != 3 || p[0] != TOUCH_KIND) throw VaultException.Damaged("bad touch slot")
        val inner = biometric.open(p[1], reason, Base64.getDecoder().decode(p[2]))
        return unwrap(inner.decodeToString(), touchKey(slots), TOUCH)
    }

    /**
     * Deletes the biometric key, ignoring failures, then drops the touch slots.
     */
    fun disableTouch(biometric: BiometricKeys) {
        synchronized(guard) {
            val slots = read()
            slots[TOUCH]?.let { slot ->
                runCatching { biometric.delete(touchTag(slot)) }
                write(slots - TOUCH - LOCK_TOUCH)
            }
        }
    }

    /**
     * The tag of the biometric key behind the touch slot, if any.
     */
    fun touchTag(): String? = slots()[TOUCH]?.let { touchTag(it) }?.takeIf(String::isNotEmpty)

    /**
     * Gives "" when the slot has no second field. Callers treat "" as no tag.
     */
    private fun touchTag(slot: String): String = slot.split(':').let { if (it.size > 1) it[1] else "" }

    // The touch wrap key, derived from the current device key.
    private fun touchKey(slots: Map<String, String>): ByteArray = Kdf.hkdf(deviceKey(slots), TOUCH_INFO)

    /** Sets a slot, or removes it when [value] is null. */
    fun setSlot(name: String, value: String?) = mark(name, value)

    private fun pinKey(pin: String, salt: ByteArray, cost: PinCost, device: ByteArray): ByteArray =
        Kdf.hkdf(Kdf.argon2id(pin, salt, cost) + device, "aparte-pin-v1".encodeToByteArray())

    /**
     * Throws Damaged when no account is named and MissingDeviceKey when its key is gone.
     */
    fun deviceKey(slots: Map<String, String> = read()): ByteArray =
        keys.get(slots[ACCOUNT] ?: throw VaultException.Damaged("no account")) ?: throw VaultException.MissingDeviceKey()

    /**
     * Sets one slot, or removes it when [value] is null.
     */
    fun mark(name: String, value: String?) = update(mapOf(name to value))

    /**
     * Changes several slots in one write; a null value removes the slot.
     */
    fun update(changes: Map<String, String?>) = change { slots ->
        changes.entries.fold(slots) { acc, (name, value) ->
            if (value == null) acc - name else acc + (name to value)
        }
    }

    private inline fun change(block: (Map<String, String>) -> Map<String, String>) {
        synchronized(guard) { write(block(read())) }
    }

    /** Deletes the current device key; the vault can no longer be opened. */
    fun forget() {
        // Only the key is deleted; the file stays, and later opens fail with MissingDeviceKey.
        slots()[ACCOUNT]?.let { keys.delete(it) }
    }

    private fun create(): ByteArray {
        val dek = key()
        val kek = key()
        val account = newAccount()
        keys.put(account, kek)
        write(mapOf(ACCOUNT to account, DEVICE to wrap(dek, kek, DEVICE)))
        return dek
    }

    /**
     * For example, "data-key-" followed by 32 hex characters.
     */
    private fun newAccount(): String =
        ACCOUNT_PREFIX + hex(ByteArray(ACCOUNT_BYTES).also { random.nextBytes(it) })

    fun write(slots: Map<String, String>) {
        dir.mkdirs()
        val text = buildString {
            appendLine("$VERSION_KEY=$VERSION")
            // Keys are sorted so that the same slots always produce the same text.
            for ((k, v) in slots.toSortedMap()) appendLine("$k=$v")
        }
        // The temp file sits in the same directory, so the atomic move stays on one file system.
        // Readers see either the whole old file or the whole new one.
        val temp = File(dir, ".$FILE.tmp")
        temp.writeText(text)
        Files.move(
            temp.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }

    fun read(): Map<String, String> {
        val lines = runCatching { file.readLines() }
            .getOrElse { throw VaultException.Damaged("unreadable") }
        val slots = lines
            .filter { it.isNotBlank() && '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        // A missing version line also counts as damage.
        if (slots[VERSION_KEY] != "$VERSION") throw VaultException.Damaged("unknown version")
        return slots - VERSION_KEY
    }

    /**
     * Every data key and device key is 32 random bytes, matching the size adopt() requires.
     */
    fun key(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    /**
     * Replaces the vault with one holding [dek], wrapped under a fresh
     * device key.
     */
    @Suppress("unused")
    fun adopt(dek: ByteArray) {
        require(dek.size == 32) { "the data key must have 32 bytes" }
        val kek = key()
        val account = newAccount()
        keys.put(account, kek)
        write(mapOf(ACCOUNT to account, DEVICE to wrap(dek, kek, DEVICE)))
    }

    /**
     * Every unwrap in this class passes the same slot name its value was wrapped with.
     */
    fun wrap(secret: ByteArray, kek: ByteArray, slot: String): String =
        KeyWrap.wrap(secret, kek, slot, random)

    fun unwrap(wrapped: String, kek: ByteArray, slot: String): ByteArray =
        KeyWrap.unwrap(wrapped, kek, slot)

    class WrongKeyException(slot: String, cause: Throwable) :
        RuntimeException("the key does not open the $slot slot", cause)

    companion object {
        const val FILE = "vault"

        /** The data key, wrapped under the device key. */
        const val DEVICE = "device"

        /** Set to "1" to request a key renewal. */
        const val ROTATE = "rotate"

        /** The replacement key a renewal holds until it completes. */
        const val NEXT = "next"

        /** The name of the device key currently wrapping the slots. */
        const val ACCOUNT = "account"

        const val SEALED = "sealed"

        /** The data key, wrapped under a key derived from the PIN and the device key. */
        const val PIN = "pin"

        /** The data key, sealed by a biometric key. */
        const val TOUCH = "touch"

        const val LOCK = "lock"

        const val LOCK_TOUCH = "lock-touch"

        const val LOCK_OWN = "lock-own"

        const val LOCK_PREVIOUS = "lock-prev"

        const val LOCK_IDS = "lock-ids"

        /** A secret wrapped under the data key, rewrapped on renewal. */
        const val SYNC = "sync"

        /** Comma-joined account names whose device keys await deletion. */
        const val RETIRE = "retire"

        // Slots kept unchanged across a renewal.
        private val CARRIED = setOf(SEALED, LOCK, LOCK_OWN, LOCK_PREVIOUS, LOCK_IDS)

        private const val KDF = "a2id"
        private val TOUCH_INFO = "aparte-touch-v1".encodeToByteArray()
        private const val TOUCH_KIND = "se"

        /** Prefix of the biometric key tags this vault creates. */
        const val TOUCH_TAG_PREFIX = "com.dralevo.aparte.touch."
        private const val SALT = 16
        private const val ACCOUNT_BYTES = 16
        const val ACCOUNT_PREFIX = "data-key-"
        private const val VERSION = 1
        private const val VERSION_KEY = "version"

        private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        // Each byte becomes two lowercase hex digits, with negatives taken unsigned: [0x0a, 0xff]
        // gives "0aff".
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
