package com.dralevo.aparte.app.desktop

import java.lang.management.ManagementFactory

/**
 * One-line decomposition of desktop boot. [processMs] is the time from process start,
 * while [jvmMs] is the JVM uptime, used when [processMs] is not available.
 */
data class StartupReport(
    val processMs: Long?,
    val jvmMs: Long,
    val cds: Boolean,
    val screen: String,
    val marks: List<Pair<String, Long>> = emptyList(),
    val titleBar: Boolean = false,
) {
    /**
     * Prefers the time since process start and falls back to JVM uptime when the OS start time is
     * unknown.
     */
    val ms: Long get() = processMs ?: jvmMs

    /**
     * Produces tab-separated key=value fields, with marks appended in list order. For example,
     * processMs=null and jvmMs=850 give "om-startup\tprocess_ms=-1\tjvm_ms=850\t…".
     */
    fun line(): String = listOf(
        PREFIX,
        "process_ms=${processMs ?: -1}",
        "jvm_ms=$jvmMs",
        "cds=${if (cds) "on" else "off"}",
        "screen=$screen",
        "titlebar=${if (titleBar) "on" else "off"}",
    ).plus(marks.map { (name, ms) -> "${name}_ms=$ms" }).joinToString("\t")

    /**
     * In now(), process time is clamped to 0 when the clock reads earlier than the recorded start.
     * CDS counts as on when java.vm.info contains "sharing".
     */
    companion object {
        const val PREFIX = "om-startup"

        /** JVM uptime in milliseconds. */
        fun uptimeMs(): Long = ManagementFactory.getRuntimeMXBean().uptime

        /**
         * Creates the measurement from the observable process facts. The clock and uptime
         * can be passed explicitly; by default the OS process start time is used.
         */
        fun now(
            screen: String,
            marks: List<Pair<String, Long>> = emptyList(),
            nowEpochMs: Long = System.currentTimeMillis(),
            startedEpochMs: Long? = ProcessHandle.current().info().startInstant()
                .map { it.toEpochMilli() }.orElse(null),
            jvmUptimeMs: Long = uptimeMs(),
            vmInfo: String? = System.getProperty("java.vm.info"),
            titleBar: Boolean = false,
        ): StartupReport = StartupReport(
            processMs = startedEpochMs?.let { (nowEpochMs - it).coerceAtLeast(0) },
            jvmMs = jvmUptimeMs,
            cds = vmInfo?.contains("sharing") == true,
            screen = screen,
            marks = marks,
            titleBar = titleBar,
        )
    }
}
