/*
 * Checks the launch flags in one test. It parses every flag, and with training keys the rig must
 * get FolderDeviceKeys. It then checks the format of the startup report line. Next it runs
 * MeasureReporter on the started graph's app scope until a status line follows the header. Last,
 * it writes the prototype snapshots on the Swing event thread and expects 15 PNG images, each 1440
 * pixels high.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.ui.text.font.FontFamily
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.eventually
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.stop
import com.dralevo.aparte.app.desktop.prototype.PrototypeSnapshots
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.secrets.vault.FolderDeviceKeys
import com.dralevo.aparte.core.session.RecordingSession
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Collections
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DesktopLaunchTest {
    @TempDir
    lateinit var root: File

    @Test
    fun theStartOnlyMeasureAndPrototypeFlagsDoTheirWork() {
        // The property fallbacks are null, so only the arguments decide the options.
        val options = LaunchOptions.parse(
            arrayOf("--training-keys", "--startup-only", "--measure", "--prototype", "--snapshots", root.path),
            devProperty = null, fakeProperty = null, shotsProperty = null,
        )
        assertEquals(LaunchOptions(startupOnly = true, measure = true, prototype = true, snapshots = root.path, trainingKeys = true), options)
        val rig = DesktopRig(File(root, "data"), options)
        // Training keys give device keys kept in the data folder.
        assertIs<FolderDeviceKeys>(rig.keys)

        val line = StartupReport.now("library", listOf("main" to 40L, "vault" to 90L)).line()
        // The line is tab-separated: it starts with om-startup, names the screen, and ends with
        // each step as name_ms=value in the order given, so main=40 and vault=90 give
        // "\tmain_ms=40\tvault_ms=90".
        assertTrue(line.startsWith("om-startup\t") && "screen=library" in line && line.endsWith("\tmain_ms=40\tvault_ms=90"), line)

        val koin = rig.start()
        // The reporter writes from its own coroutine, so the list is synchronized.
        val lines = Collections.synchronizedList(mutableListOf<String>())
        val measuring = MeasureReporter(
            koin.get<Measurements>(), koin.get<RecordingSession>(), koin.get<ProcessProbe>(),
            koin.get<AppScope>().scope, koin.get<WallClock>(), out = { lines += it },
        ).start()
        // The reporter prints its header first and then status lines, so the first line must be
        // the header.
        eventually("a status line") { lines.any { it.startsWith("om-measure\tstatus\t") } }
        assertTrue(lines.first().startsWith("om-measure\theader\t"))
        // The measuring job is cancelled before the graph is stopped.
        measuring.cancel()
        stop(koin)

        // Snapshots go into a shots folder under the --snapshots path.
        val shots = File(options.snapshots!!, "shots")
        // On the event thread, where other tests' Compose runtime sends its state changes, so the
        // scenes' effects don't run beside their layout.
        SwingUtilities.invokeAndWait { PrototypeSnapshots.write(shots, FontFamily.Default, FontFamily.Monospace) }
        val written = shots.listFiles()!!.filter { it.extension == "png" }
        assertEquals(15, written.size)
        assertTrue(written.all { ImageIO.read(it).height == 1440 })
    }
}
