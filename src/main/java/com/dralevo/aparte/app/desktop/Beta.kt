package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.flags.FeatureFlag
import java.io.File

/**
 * The beta surface (the waitlist in place of the plans). It is decided at start, before the flags
 * are fetched, from the BETA flag's last fetched value, else its default in this build's channel.
 */
object Beta {
    private val file: File get() = File(AppDirectories.fromSystem().data, "beta")

    /** Never in fake runs; dev runs always show it. */
    fun on(dev: Boolean, fake: Boolean): Boolean = !fake && (dev || remembered())

    private fun remembered(): Boolean =
        FeatureFlag.parse(runCatching { file.readText() }.getOrNull())
            ?: FeatureFlag.BETA.defaultIn(DesktopFlags.channel())

    /** Keeps the fetched BETA value for the next start. */
    fun remember(values: Map<FeatureFlag, Boolean>) {
        values[FeatureFlag.BETA]?.let { on -> runCatching { file.writeText(on.toString()) } }
    }

    /** The waitlist page. */
    fun waitlist(): String = "${AppLinks.SITE}/waitlist.html"
}

/** Present in Koin only while the beta surface is on. */
class BetaMode
