package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ui.designsystem.SystemLook
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Turns the native UI bridge's plain-data snapshot into a Compose [SystemLook]
 * and relays the app menu's plans and updates requests to Compose handlers.
 * [look] stays null until the first complete snapshot has been built.
 */
internal class SystemLookSource(private val bridge: UiBridge?, private val intervalMs: Long = POLL_MS) {
    /**
     * Null until the first poll builds a complete snapshot; a rejected snapshot never replaces the
     * last good look.
     */
    private val _look = MutableStateFlow<SystemLook?>(null)
    val look: StateFlow<SystemLook?> = _look.asStateFlow()

    /** The last snapshot version this source built from; null before the first build. */
    private var seen: Int? = null

    /**
     * The plans request count read when the handler was registered, and the
     * handler itself. A count moving past `plansSeen` is a fresh request; the
     * poll fires the handler once per move.
     */
    private var plansSeen: Int = 0
    private var onPlans: (() -> Unit)? = null

    /** The updates twin of [plansSeen]/[onPlans]. */
    private var updatesSeen: Int = 0
    private var onUpdates: (() -> Unit)? = null

    /**
     * Start the bridge, install the app menu with its Window and Help titles,
     * then poll every [intervalMs] while [scope] is active. A no-op with no bridge.
     */
    fun start(scope: CoroutineScope): Job? {
        // Without a bridge nothing starts, no menu is installed and no job is returned.
        val bridge = bridge ?: return null
        bridge.start()
        bridge.appMenu(MenuStrings.appMenuSpec(), MenuStrings.WINDOW, MenuStrings.HELP)
        return scope.launch {
            while (isActive) {
                poll()
                // The delay comes after the poll, so the first poll runs as soon as the job
                // starts.
                delay(intervalMs)
            }
        }
    }

    /**
     * Register [open] to run whenever the plans request count moves.
     *
     * The current count is read _before_ invoking [UiBridge.appPlans], so the
     * baseline is taken ahead of the menu entry being posted.
     */
    fun plans(title: String, open: () -> Unit) {
        val bridge = bridge ?: return
        // Registering again replaces the handler and resets the baseline, so requests counted
        // before this call never fire it.
        plansSeen = bridge.plansRequests()
        onPlans = open
        bridge.appPlans(title)
    }

    /** The updates twin of [plans]; a moving updates request count drives [check]. */
    fun updates(title: String, check: () -> Unit) {
        val bridge = bridge ?: return
        updatesSeen = bridge.updatesRequests()
        onUpdates = check
        bridge.appUpdates(title)
    }

    /**
     * One poll step. Two gates stack: the cheap version probe, then the shape
     * check a snapshot could fail — an incomplete [UiBridge.colors] read or a
     * snapshot [SystemLook.of] rejects. Either skips _without_ committing the
     * version, so the next poll retries the build.
     */
    fun poll() {
        val bridge = bridge ?: return
        // Menu requests are handled before the snapshot checks, which may bail out early.
        onPlans?.let { open ->
            val requests = bridge.plansRequests()
            // Any change counts, not only an increase. Several requests between two polls fire the
            // handler just once.
            if (requests != plansSeen) {
                plansSeen = requests
                open()
            }
        }
        onUpdates?.let { check ->
            val requests = bridge.updatesRequests()
            if (requests != updatesSeen) {
                updatesSeen = requests
                check()
            }
        }
        val version = bridge.version()
        // While seen is null, any non-null version passes, so the first poll always tries a build.
        if (version == seen) return
        val colors = IntArray(24)
        // A short read means the snapshot is incomplete. Bail out before committing the version.
        if (bridge.colors(colors) != 24) return
        val built = SystemLook.of(bridge.flags(), colors) ?: return
        // The version is committed only after a successful build, so a failed build retries on the
        // next poll.
        seen = version
        _look.value = built
    }

    companion object {
        /** Default poll interval in milliseconds. */
        const val POLL_MS = 250L
    }
}
