/*
 * Tests ModelDownloader against a mock HTTP engine, using one asset whose expected size and
 * SHA-256 are taken from an in-memory byte array. install builds a downloader over a fresh
 * temporary directory, starts it, and suspends until the state is Installed or Failed. The tests
 * cover a verified install, refusals for low free space, wrong size, wrong hash and network
 * failure, and a start that follows a pause directly.
 */
package com.dralevo.aparte.core.assets

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest

class ModelDownloaderTest {
    private val weights = "sixteen kHz weights".toByteArray()
    /**
     * The expected hash is the lowercase hex SHA-256 of weights, so only those exact bytes pass
     * verification.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(weights).joinToString("") { "%02x".format(it) }
    /**
     * The asset has a single file whose expected size is the length of weights, 19 bytes.
     */
    private val asset = ModelAsset(
        ModelKind.VAD, "tiny", "Tiny", "MIT", "test",
        listOf(ModelFile("tiny.onnx", "https://models.invalid/tiny.onnx", sha, weights.size.toLong())),
        "https://models.invalid",
    )

    /**
     * free reports the available disk space to the downloader and defaults to unlimited.
     */
    private suspend fun TestScope.install(engine: HttpClientEngine, free: Long = Long.MAX_VALUE): Pair<File, InstallState> {
        val root = Files.createTempDirectory("models").toFile()
        val locator = ModelLocator(root)
        val downloader = ModelDownloader(
            locator, InstalledModels(locator), backgroundScope, engine, listOf(asset),
            dispatcher = StandardTestDispatcher(testScheduler), retryDelaysMs = listOf(100), free = { free },
        )
        downloader.start()
        // first suspends until the state flow reaches an end state.
        return root to downloader.state.first { it is InstallState.Installed || it is InstallState.Failed }
    }

    @Test
    fun `a verified download is recorded in installed json`() = runTest {
        val (root, state) = install(MockEngine { respond(weights) })
        assertEquals(InstallState.Installed(weights.size.toLong()), state)
        // An asset of kind VAD with id tiny lands its file under vad/tiny in the model root.
        assertTrue(File(root, "vad/tiny/tiny.onnx").readBytes().contentEquals(weights))
        assertTrue(sha in File(root, InstalledModels.FILE).readText())
    }

    @Test
    fun `the installer refuses without free space, a wrong size or hash, and an unreachable server`() = runTest {
        val problem = { state: InstallState -> assertIs<InstallState.Failed>(state).problem }
        // With free reporting 1,000 bytes, the install ends as NoSpace.
        assertIs<InstallProblem.NoSpace>(problem(install(MockEngine { respond(weights) }, free = 1_000).second))
        val short = install(MockEngine { respond(weights.copyOf(5)) })
        // Only 5 of the expected 19 bytes arrive, so the file is reported as Corrupted by name.
        assertEquals(InstallProblem.Corrupted("tiny.onnx"), problem(short.second))
        // A failed install writes no installed.json.
        assertTrue(!File(short.first, InstalledModels.FILE).exists())
        // The damaged copy keeps all 19 bytes but changes the first one, so only the hash check
        // can reject it.
        val damaged = weights.copyOf().also { it[0] = 'S'.code.toByte() }
        assertEquals(InstallProblem.Corrupted("tiny.onnx"), problem(install(MockEngine { respond(damaged) }).second))
        // An engine that always throws IOException ends as a Network problem.
        assertIs<InstallProblem.Network>(problem(install(MockEngine { throw IOException("unreachable") }).second))
    }

    @Test
    fun `a download resumed right after a pause waits for the paused job to end`() = runTest {
        val measuring = CompletableDeferred<Unit>()
        val overlapped = CompletableDeferred<Boolean>()
        val again = CountDownLatch(1)
        val locator = ModelLocator(Files.createTempDirectory("models").toFile())
        val downloader = ModelDownloader(
            locator, InstalledModels(locator), backgroundScope, MockEngine { respond(weights) }, listOf(asset),
            free = {
                if (measuring.complete(Unit)) {
                    // A slow disk: the first job's measure takes a second, or ends when a second job measures too.
                    overlapped.complete(again.await(1, TimeUnit.SECONDS))
                } else {
                    again.countDown()
                }
                Long.MAX_VALUE
            },
        )
        downloader.start()
        // Waiting here makes sure the first job is inside its measurement before it is paused.
        measuring.await()
        downloader.pause()
        // Start is called again right after pause, while the first job may still be measuring.
        downloader.start()
        // false means the one-second wait ran out with no second measurement, so the new job did
        // not start measuring until the paused job had ended.
        assertFalse(overlapped.await())
        val end = downloader.state.first { it is InstallState.Installed || it is InstallState.Failed }
        // After the pause and restart, the download still finishes with the full verified size.
        assertEquals(InstallState.Installed(weights.size.toLong()), end)
    }
}
