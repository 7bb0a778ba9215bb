package com.dralevo.aparte.core.assets

import com.dralevo.aparte.core.audit.AuditHttp
import com.dralevo.aparte.core.audit.AuditLog
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Downloads, verifies and removes the speech models.
 */
class ModelDownloader(
    private val locator: ModelLocator,
    private val installed: InstalledModels,
    private val scope: CoroutineScope,
    engine: HttpClientEngine = CIO.create { requestTimeout = 0 },
    assets: List<ModelAsset> = SpeechModels.downloads,
    // Assets that are no longer used; check() deletes them.
    private val retired: List<ModelAsset> = emptyList(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val retryDelaysMs: List<Long> = listOf(2_000, 4_000, 8_000),
    private val progressIntervalMs: Long = 250,
    private val nanos: () -> Long = System::nanoTime,
    private val free: (File) -> Long = { it.usableSpace },
    audit: AuditLog = AuditLog.Off,
) : ModelInstaller {

    /** The assets this downloader installs; replaced by [use]. */
    @Volatile
    override var assets: List<ModelAsset> = assets
        private set

    // Summed on each call because use() can replace the assets.
    private fun getTotal() = assets.sumOf { it.size }

    // Holds until check() runs.
    private val _state = MutableStateFlow<InstallState>(InstallState.Checking(0, getTotal()))
    override val state: StateFlow<InstallState> = _state.asStateFlow()

    private val client = AuditHttp.client(engine, audit, "model_download", true) {
        // Non-2xx responses reach the status switch in fetch instead of throwing.
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = CONNECT_TIMEOUT_MS
            // Bounds network silence, not total time, so a slow but live
            // download still succeeds while a stalled socket gives up.
            socketTimeoutMillis = SOCKET_TIMEOUT_MS
        }
    }

    private var job: Job? = null
    private var done = 0L
    private var publishedAt = 0L

    @Synchronized
    override fun start() {
        val running = job
        // A second job would write to the same .part files.
        if (running?.isActive == true) return
        // A model that is already present needs no restart.
        if (_state.value is InstallState.Installed) return
        // A failed or paused download carries its verified prefix on disk, so
        // starting it again continues where it stopped.
        // A job still winding down after pause() is waited out before the new one writes.
        job = scope.launch(dispatcher) {
            running?.join()
            run()
        }
    }

    @Synchronized
    override fun pause() {
        // The .part stays, and run() reports the state as Paused.
        job?.cancel()
    }

    /** Measured against the filesystem we would actually write to, walking up
     * to an ancestor that exists, since the model directory may not have been
     * created yet. */
    override fun freeBytes(): Long = free(existing(locator.root))

    /**
     * Points the downloader at a different set of assets, cancelling any
     * running download and re-checking once it has stopped. The assets being
     * replaced stay on disk.
     */
    @Synchronized
    override fun use(assets: List<ModelAsset>) {
        // An equal list keeps the running download and skips the re-check.
        if (assets == this.assets) return
        val running = job
        running?.cancel()
        this.assets = assets
        // check() returns early while the old job is active, so it waits for that job to stop
        // first.
        scope.launch(dispatcher) {
            running?.join()
            check()
        }
    }

    // Counts every file under the root, .part files included.
    override fun usedBytes(): Long =
        locator.root.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * Reconciles what is on disk with what is flagged as installed.
     *
     * Files already present and correct are adopted rather than fetched.
     */
    override suspend fun check(): InstallState {
        val running = job
        // Skipped while a download runs, so files are not hashed while they are being written.
        if (running?.isActive == true) return _state.value

        return withContext(dispatcher) {
            // Retired assets are cleared before the current ones are counted.
            retired.forEach(::delete)
            var checked = 0L
            _state.value = InstallState.Checking(checked, getTotal())
            for (asset in assets) {
                for (file in asset.files) {
                    if (!installed.verified(asset, file) && !adopt(asset, file)) {
                        // The on-disk flag is gone but half a file is not. Charge
                        // what is really there, capped at what the file is worth,
                        // so the bar starts at its true position instead of 0.
                        checked += part(asset, file).length().coerceAtMost(file.size)
                    } else {
                        checked += file.size
                    }
                    _state.value = InstallState.Checking(checked, getTotal())
                }
            }
            val state: InstallState = if (assets.all { asset -> asset.files.all { installed.verified(asset, it) } }) {
                InstallState.Installed(getTotal())
            } else {
                InstallState.NotInstalled(checked, getTotal())
            }
            _state.value = state
            state
        }
    }

    /**
     * Hashes every model file on disk, deletes and unflags the ones that no
     * longer match, and returns their names. Without this a file damaged behind
     * the app's back still reports as present.
     */
    override suspend fun verify(): List<String> {
        val running = job
        if (running?.isActive == true) return emptyList()

        val broken = withContext(dispatcher) {
            var checked = 0L
            _state.value = InstallState.Checking(checked, getTotal())
            buildList {
                for (asset in assets) {
                    for (file in asset.files) {
                        val local = locator.file(asset, file.name)
                        if (local.isFile) {
                            // A wrong length is rejected before paying for a hash.
                            if (local.length() == file.size &&
                                Sha256.of(local) == file.sha256
                            ) {
                                installed.record(asset, file)
                            } else {
                                // Only the final file is deleted; a .part file is left alone.
                                local.delete()
                                installed.forget(asset, file)
                                add(file.name)
                            }
                        }
                        // Missing files count too, so the bar still reaches the total.
                        checked += file.size
                        _state.value = InstallState.Checking(checked, getTotal())
                    }
                }
            }
        }

        // Recomputes the overall state now that bad files are gone.
        check()
        return broken
    }

    override suspend fun remove() {
        // Waits for the writer to stop so nothing is recreated after deletion.
        job?.cancelAndJoin()
        withContext(dispatcher) {
            for (asset in assets) delete(asset)
            _state.value = InstallState.NotInstalled(0, getTotal())
        }
    }

    override fun installed(asset: ModelAsset): Boolean = asset.files.all { installed.verified(asset, it) }

    override fun registerAppleLanguage(language: String) = installed.register(language)

    override fun compact() = installed.compact()

    private suspend fun run() {
        // Recounted from disk on every run, so resuming after a pause or failure starts the bar
        // where the files really are.
        done = assets.sumOf { asset -> asset.files.sumOf { onDisk(asset, it) } }
        try {
            // Checked up front rather than after failing.
            val local = freeBytes()
            // For example, 1,500 MiB in total with 500 MiB on disk needs 1,000 MiB plus the 200
            // MiB margin, so 1,200 MiB.
            val needed = getTotal() - done + MARGIN_BYTES
            if (local < needed) throw Stop(InstallProblem.NoSpace(needed, local))

            _state.value = InstallState.Downloading(done, getTotal())
            for (asset in assets) {
                for (file in asset.files) {
                    if (!installed.verified(asset, file)) install(asset, file)
                }
            }
            _state.value = InstallState.Installed(getTotal())
        } catch (e: CancellationException) {
            // No file is ever renamed into place until it is whole, so a pause
            // loses nothing: the .part carries everything it received.
            _state.value = InstallState.Paused(done, getTotal())
            // Rethrown so the job ends as cancelled rather than completed.
            throw e
        } catch (e: Stop) {
            _state.value = InstallState.Failed(e.problem, done, getTotal())
        } catch (e: IOException) {
            // Covers disk errors from writing and from the move. The class name stands in when
            // there is no message.
            _state.value = InstallState.Failed(InstallProblem.Disk(e.message ?: e::class.simpleName.orEmpty()), done, getTotal())
        }
    }

    /**
     * Adopts or fetches one file, leaving it exactly where the offline path
     * expects to load it.
     *
     * A file gets two attempts to verify: failing verification repeatedly
     * means the published file disagrees with the catalog. Transient network
     * errors get the backoff in [fetch].
     */
    private suspend fun install(asset: ModelAsset, file: ModelFile) {
        val local = locator.file(asset, file.name)
        // Created before the .part is opened, since the output stream cannot create missing
        // directories.
        local.parentFile.mkdirs()

        if (adopt(asset, file)) {
            advance(file.size)
            return
        }

        val part = part(asset, file)
        var failures = 0

        while (true) {
            // Two failed verifications stop the install as corrupted instead of downloading
            // forever.
            if (failures == ATTEMPTS) throw Stop(InstallProblem.Corrupted(file.name))
            // Never resume from a file longer than the file it should become.
            if (part.length() > file.size) discard(part)

            val digest = Sha256.digest()
            // Seed the digest with what is already on disk, so a resumed file is
            // verified as a whole rather than trusted as a piece.
            if (part.exists()) Sha256.update(digest, part)

            fetch(file.url, part, digest)

            // The server says the file ended; the hash says whether it is the
            // right file. Both have to agree before anything can run.
            if (part.length() != file.size || Sha256.hex(digest) != file.sha256) {
                // Also rewinds the progress by the discarded length.
                discard(part)
                failures++
                continue
            }

            // The .part sits beside the final file in the same directory, so the atomic move is a
            // plain rename. REPLACE_EXISTING overwrites any file at that path that failed
            // adoption.
            Files.move(
                part.toPath(),
                local.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
            installed.record(asset, file)
            // Forced, so a finished file shows even inside the throttle interval.
            publish(force = true)
            return
        }
    }

    private suspend fun fetch(url: String, part: File, digest: MessageDigest) {
        var failures = 0

        while (true) {
            // Re-read on every retry, so a failed attempt that appended bytes is resumed after
            // them, not before.
            val resumeAt = part.length()
            try {
                client.prepareGet(url) {
                    // An open-ended range asks only for the bytes after what is already on disk.
                    if (resumeAt > 0) header(HttpHeaders.Range, "bytes=$resumeAt-")
                }.execute { response ->
                    when (response.status.value) {
                        PARTIAL -> write(response.bodyAsChannel(), part, append = true, digest)
                        OK -> {
                            // The server ignored Range and is sending the whole
                            // file. Rewinding the offsets is not enough: the
                            // digest already covers the bytes being resent.
                            if (resumeAt > 0) {
                                advance(-resumeAt)
                                digest.reset()
                            }
                            write(response.bodyAsChannel(), part, append = false, digest)
                        }
                        // Everything up to resumeAt is already on disk, so a 416
                        // means the file is complete; the length and checksum
                        // that follow have the last word either way.
                        RANGE_NOT_SATISFIABLE -> Unit
                        // A 5xx is an outage and earns the backoff. Any other
                        // status is the URL telling us to stop.
                        in SERVER_ERROR..Int.MAX_VALUE -> throw Busy(response.status.value)
                        else -> throw Stop(InstallProblem.Server(response.status.value))
                    }
                }
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Stop) {
                // Already classified; backing off would not change its mind.
                throw e
            } catch (e: Exception) {
                // With delays of 2, 4 and 8 seconds this allows four requests in all. A Busy that
                // exhausts them is reported as a server problem, any other error as a network one.
                if (failures == retryDelaysMs.size) {
                    throw Stop(
                        if (e is Busy) {
                            InstallProblem.Server(e.status)
                        } else {
                            InstallProblem.Network(e.message ?: e::class.simpleName.orEmpty())
                        },
                    )
                }
                delay(retryDelaysMs[failures++])
            }
        }
    }

    private suspend fun write(source: ByteReadChannel, part: File, append: Boolean, digest: MessageDigest) {
        FileOutputStream(part, append).use { out ->
            val buffer = ByteArray(BUFFER)
            while (true) {
                // A negative count means the channel has closed and the body is complete.
                val read = source.readAvailable(buffer)
                if (read < 0) break
                try {
                    out.write(buffer, 0, read)
                } catch (e: IOException) {
                    // A failed write is a disk problem; retrying the request would not help.
                    throw Stop(InstallProblem.Disk(e.message ?: e::class.simpleName.orEmpty()))
                }
                // The digest sees exactly the bytes written to the file, so after a resume it
                // still covers the whole file.
                digest.update(buffer, 0, read)
                advance(read.toLong())
            }
        }
    }

    /**
     * Records a valid file that the record does not yet know about, so it is
     * not downloaded again.
     */
    private fun adopt(asset: ModelAsset, file: ModelFile): Boolean {
        val local = locator.file(asset, file.name)
        if (local.isFile && local.length() == file.size && Sha256.of(local) == file.sha256) {
            installed.record(asset, file)
            return true
        }
        return false
    }

    /**
     * Deletes an asset's files, their partial downloads and their records, then
     * whatever of its directories are left empty.
     */
    private fun delete(asset: ModelAsset) {
        for (file in asset.files) {
            locator.file(asset, file.name).delete()
            part(asset, file).delete()
            installed.forget(asset, file)
        }
        val directory = locator.directory(asset)
        // Bottom-up order empties children first, and a directory that still holds files fails to
        // delete and stays.
        directory.walkBottomUp().filter { it.isDirectory }.forEach { it.delete() }
        // Deleted only if it is now empty, for the same reason.
        directory.parentFile.delete()
    }

    /** Bytes of this file already on disk: all of it once verified, otherwise
     * what its partial download holds, capped at its size. */
    private fun onDisk(asset: ModelAsset, file: ModelFile): Long =
        if (installed.verified(asset, file)) file.size else part(asset, file).length().coerceAtMost(file.size)

    // Named from the final path, so it always lies in the same directory.
    private fun part(asset: ModelAsset, file: ModelFile) = File(locator.file(asset, file.name).path + ".part")

    private fun discard(part: File) {
        advance(-part.length())
        part.delete()
    }

    private fun advance(bytes: Long) {
        done += bytes
        // Rewinds are published at once, so the bar never lingers above what is really on disk.
        publish(force = bytes < 0)
    }

    /** Publishes progress at most once per [progressIntervalMs], unless forced. */
    private fun publish(force: Boolean) {
        val now = nanos()
        // The interval is in milliseconds and nanos() is in nanoseconds: 250 ms is 250,000,000 ns.
        if (!force && now - publishedAt < progressIntervalMs * NANOS_PER_MS) return
        publishedAt = now
        _state.value = InstallState.Downloading(done, getTotal())
    }

    /**
     * The first path in [file]'s chain of parents that exists, so free space
     * can be measured before anything has been written. Falls back to [file]
     * itself when none exists.
     */
    private fun existing(file: File): File =
        generateSequence(file.absoluteFile) { it.parentFile }.firstOrNull { it.exists() } ?: file

    // Not an IOException, so the generic handler in fetch never retries it.
    private class Stop(val problem: InstallProblem) : Exception()

    private class Busy(val status: Int) : IOException("HTTP $status")

    private companion object {
        const val ATTEMPTS = 2
        const val BUFFER = 64 * 1024
        /**
         * 200 MiB, left free beyond the bytes still to download.
         */
        const val MARGIN_BYTES = 200L * 1024 * 1024

        const val CONNECT_TIMEOUT_MS = 15_000L
        const val SOCKET_TIMEOUT_MS = 60_000L

        const val NANOS_PER_MS = 1_000_000L

        const val OK = 200
        const val PARTIAL = 206
        const val RANGE_NOT_SATISFIABLE = 416

        const val SERVER_ERROR = 500
    }
}
