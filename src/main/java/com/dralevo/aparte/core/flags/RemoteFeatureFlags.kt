package com.dralevo.aparte.core.flags

import com.dralevo.aparte.core.storage.SettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * [FeatureFlags] fed by remote [FlagSource]s.
 *
 * All sources are fetched in order and their answers merged, a later source
 * overriding an earlier one for the same key. Every refresh is cached under
 * the settings store, so a device that has been online once keeps its
 * last-known flags through the cold start that precedes its next refresh.
 */
class RemoteFeatureFlags(
    private val settings: SettingsStore,
    scope: CoroutineScope,
    private val sources: List<FlagSource>,
    private val overrides: Map<String, String> = emptyMap(),
    private val everyMs: Long = EVERY_MS,
    private val channel: DistributionChannel = DistributionChannel.DIRECT,
    /** Called with every freshly fetched flag set. */
    private val onFetched: (Map<FeatureFlag, Boolean>) -> Unit = {},
) : FeatureFlags {

    private val remote = MutableStateFlow<Map<FeatureFlag, Boolean>>(emptyMap())

    init {
        scope.launch {
            load()
            // With no sources the cached values stand, and no polling loop runs.
            if (sources.isEmpty()) return@launch
            while (isActive) {
                refresh()
                // The first refresh runs right after load. A failed refresh still waits the full
                // interval before the next try.
                delay(everyMs)
            }
        }
    }

    override fun enabled(flag: FeatureFlag): Boolean = resolve(flag, remote.value)

    // Emits only when this flag's resolved value changes, not on every refresh.
    override fun observe(flag: FeatureFlag): Flow<Boolean> =
        remote.map { resolve(flag, it) }.distinctUntilChanged()

    /** One refresh across all sources; true when at least one source answered. */
    suspend fun refresh(): Boolean {
        val fetched = sources.mapNotNull {
            try {
                it.fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null // a dead source must not stop its siblings
            }
        }
        // If every source failed, the current flags and cache stay as they are.
        if (fetched.isEmpty()) return false
        // Later maps win on duplicate keys. For example, {"x":"1"} then {"x":"0"} yields "0".
        val values = fetched.fold(emptyMap<String, String>()) { acc, part -> acc + part }

        val flags = FeatureFlag.entries.mapNotNull { flag ->
            FeatureFlag.parse(values[flag.key])?.let { flag to it }
        }.toMap()

        // Flags without a parseable value clear their cached entry.
        for (flag in FeatureFlag.entries) {
            settings.set(CACHE + flag.key, flags[flag]?.toString())
        }
        remote.value = flags
        onFetched(flags)
        return true
    }

    private suspend fun load() {
        val cached = FeatureFlag.entries.mapNotNull { flag ->
            FeatureFlag.parse(settings.get(CACHE + flag.key))?.let { flag to it }
        }.toMap()
        // A fetch that beat the cache to the front wins over it.
        if (remote.value.isEmpty()) remote.value = cached
    }

    /** Local override outranks remote, which outranks the channel default. */
    internal fun resolve(flag: FeatureFlag, values: Map<FeatureFlag, Boolean>): Boolean =
        FeatureFlag.parse(overrides[flag.key]) ?: values[flag] ?: flag.defaultIn(channel)

    companion object {
        // load reads under this same prefix, so changing it leaves stored entries unread.
        const val CACHE = "flags.remote." // + FeatureFlag.key

        /** Default twelve hours. */
        const val EVERY_MS: Long = 12 * 60 * 60 * 1000
    }
}
