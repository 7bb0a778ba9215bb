/*
 * Runs the whole first-use flow in a Compose UI test. An encrypted SQLite database holds the
 * settings, a downloader served by a mock HTTP engine installs one model, and the store answers
 * unpaid, so the plans step opens the paywall. The test clicks through the steps by their visible
 * labels, waiting for each label to appear, and checks the downloaded file on disk. At the end it
 * checks the DONE and STEP settings, then cancels the coroutine scope and closes the driver.
 */
package com.dralevo.aparte.feature.onboarding

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.app.desktop.APP_NAME
import com.dralevo.aparte.app.desktop.firstUsePlans
import com.dralevo.aparte.core.assets.InstallStrings
import com.dralevo.aparte.core.assets.InstalledModels
import com.dralevo.aparte.core.assets.ModelAsset
import com.dralevo.aparte.core.assets.ModelDownloader
import com.dralevo.aparte.core.assets.ModelFile
import com.dralevo.aparte.core.assets.ModelKind
import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.secrets.MemorySecurityControl
import com.dralevo.aparte.core.session.SystemAudioCheck
import com.dralevo.aparte.core.session.mac.MacCapturePermissions
import com.dralevo.aparte.core.storage.EncryptedDatabase
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.feature.subscription.PaywallPane
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.licensing.StoreKitGate
import com.dralevo.aparte.licensing.mac.MacStore
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import java.io.File
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class OnboardingTest {
    @TempDir
    lateinit var dir: File

    /**
     * These bytes are the model's whole content; their hash and length go into the asset, so the
     * downloaded file can be checked against them.
     */
    private val weights = "sixteen kHz weights".toByteArray()
    /**
     * The asset is a single VAD model with one file; its URLs are only matched by the mock engine
     * and never go out to the network.
     */
    private val asset = ModelAsset(
        ModelKind.VAD, "tiny", "Tiny", "MIT", "test",
        listOf(ModelFile("tiny.onnx", "https://models.invalid/tiny.onnx", sha(weights), weights.size.toLong())),
        "https://models.invalid",
    )

    /**
     * The digest is written as lowercase hex, two digits per byte, so 32 bytes become 64
     * characters.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun `onboarding goes through each step, skips the PIN, installs the models and ends marked done on the plans`() = runComposeUiTest {
        // The database is opened with a fixed 32-byte key in the test's temp directory.
        val driver = EncryptedDatabase.open(File(dir, "notebook.db").path, ByteArray(32) { 2 })
        val settings = SqlAssistantStore(driver, Dispatchers.IO)
        // A SupervisorJob keeps one failing child from cancelling the others, and the scope's job
        // is cancelled at the end of the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val locator = ModelLocator(File(dir, "models"))
        // The mock engine answers every request with the weights, and free reports Long.MAX_VALUE
        // bytes so the disk-space check never blocks the download.
        val installer = ModelDownloader(locator, InstalledModels(locator), scope, MockEngine { respond(weights) }, listOf(asset), free = { Long.MAX_VALUE })
        // Capture permission is reported as granted, and the audio probe answers SILENT.
        val permissions = PermissionsPresenter(MacCapturePermissions(), { true }, settings, scope, probe = { SystemAudioCheck.SILENT })
        // Set by the onWaitlist callback, so the test can check that joining the waitlist reached
        // it.
        var waitlisted = false
        // The store answers unpaid, as without StoreKit, so the plans step opens the paywall.
        val store = StoreKitGate(MacStore(), scope, SystemWallClock)
        val paywall = PaywallPresenter(store, scope)
        val onboarding = OnboardingPresenter(
            settings, permissions, installer, scope,
            security = PinFormPresenter(MemorySecurityControl(), scope), plans = true, onPlans = { store.firstUsePlans(paywall) },
            beta = true, onWaitlist = { waitlisted = true },
        )
        setContent {
            ProvideMacTheme(MacTheme.of(dark = false, family = FontFamily.Default)) {
                OnboardingPane(onboarding, plans = { PaywallPane(paywall, APP_NAME, TimeZone.UTC, SystemWallClock::epochMillis) })
            }
        }
        // Steps appear asynchronously, so each click first waits up to 10 seconds for a node with
        // the text and only then clicks it.
        val click = { text: String ->
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(text).performClick()
        }

        click(OnboardingStrings.CONTINUE)
        // The PIN step's skip is found by its test tag, not by its text.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag(OnboardingTags.SKIP_PIN)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(OnboardingTags.SKIP_PIN).performClick()
        click(OnboardingStrings.CONTINUE)
        // Skipping the PIN and continuing must land on the models step.
        assertEquals(OnboardingStep.MODELS, onboarding.state.value.step)
        // The download button's label is built from the file size, so the same helper gives the
        // text to click.
        click(InstallStrings.download(weights.size.toLong()))
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(InstallStrings.INSTALLED)).fetchSemanticsNodes().isNotEmpty() }
        // The file is installed under models, then the kind, the asset id and the file name, with
        // the exact bytes that were served.
        assertEquals(weights.toList(), File(dir, "models/vad/tiny/tiny.onnx").readBytes().toList())
        click(OnboardingStrings.CONTINUE)
        click(OnboardingStrings.LATER)
        // Joining the waitlist calls onWaitlist, which is checked at the end.
        click(OnboardingStrings.JOIN_WAITLIST)
        click(OnboardingStrings.START)
        // The plans page is laid out in the window's bounded height, and its Done ends the flow.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("paywall")).fetchSemanticsNodes().isNotEmpty() }
        // Done on the plans page ends onboarding.
        click(OnboardingStrings.DONE)

        waitUntil(timeoutMillis = 10_000) { !onboarding.state.value.visible }
        // Done is stored and the saved step cleared, so the flow does not come back.
        waitUntil(timeoutMillis = 10_000) {
            // settings.get suspends, so the check runs it in runBlocking inside the wait
            // condition.
            runBlocking { settings.get(OnboardingPresenter.DONE) == "1" && settings.get(OnboardingPresenter.STEP) == null }
        }
        assertTrue(waitlisted)
        // The scope is cancelled and joined before the driver is closed, so no child is still
        // using the database when it closes.
        runBlocking { scope.coroutineContext[Job]!!.cancelAndJoin() }
        (driver as JdbcSqliteDriver).close()
    }
}
