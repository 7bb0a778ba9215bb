package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.audio.AudioApp

/**
 * The platform-independent model behind the system audio source picker: an app group is a
 * **bundle-id prefix** (so helper subprocesses stay grouped with their owner) plus a display
 * name, and the rows are ordered by live audio first, then A-Z.
 *
 * `com.apple.*` bundles are hidden unless they match a known prefix. Aparte's own bundles
 * (`com.dralevo…`) are always hidden.
 */
object AppNames {
    /** Known bundle-id prefixes and their display names. */
    private val known: List<Pair<String, String>> = listOf(
        "com.microsoft.teams" to "Microsoft Teams",
        "us.zoom.xos" to "Zoom",
        "com.google.Chrome" to "Google Chrome",
        "com.apple.Safari" to "Safari",
        "org.mozilla.firefox" to "Firefox",
        "com.microsoft.edgemac" to "Microsoft Edge",
        "company.thebrowser.Browser" to "Arc",
        "com.tinyspeck.slackmacgap" to "Slack",
        "com.hnc.Discord" to "Discord",
        "com.cisco.webexmeetingsapp" to "Webex",
        "com.apple.FaceTime" to "FaceTime",
    )

    /** Bundle-id prefixes that identify a meeting app or a browser (which carries one). */
    val meetingPrefixes: List<String> get() = known.map { it.first }

    /** True when [bundleId] is Aparte itself - listing it offers a useless self-record. */
    fun isSelf(bundleId: String): Boolean = bundleId.startsWith("com.dralevo")

    /**
     * The stable match prefix for [bundleId]: the matching known prefix, else the full bundle id
     * (one row per unrecognised app). A prefix is what keeps helper subprocesses grouped with
     * their owner.
     */
    fun prefix(bundleId: String): String = known.firstOrNull { bundleId.startsWith(it.first) }?.first ?: bundleId

    /** Display name for a prefix: the known map, else the prefix string itself. */
    fun name(prefix: String): String = known.firstOrNull { it.first == prefix }?.second ?: prefix

    /**
     * Builds the picker rows: Aparte filtered out, `com.apple.*` bundles without a known prefix
     * filtered out, the rest grouped by prefix. Rows are sorted **playing first, then everything
     * else**, each A-Z, and led by "All system audio".
     */
    fun options(apps: List<AudioApp>): List<SystemAudioOption> {
        // Apple bundles are dropped only when prefix() returns the id unchanged, meaning no known
        // prefix matched. So a helper such as com.apple.Safari.x still joins the Safari row. A
        // group counts as playing if any member plays. false sorts before true, so !playing puts
        // live rows first, and lowercase makes the A-Z order ignore case.
        val selectable =
            apps
                .filterNot { app ->
                    isSelf(app.bundleId) || (app.bundleId.startsWith("com.apple.") && prefix(app.bundleId) == app.bundleId)
                }.groupBy { prefix(it.bundleId) }
                .map { (prefix, group) -> SystemAudioOption(prefix, name(prefix), playing = group.any { it.playing }) }
                .sortedWith(compareBy({ !it.playing }, { it.name.lowercase() }))
        // The null-prefix row always leads, whatever the sort, and is never marked playing. With
        // no apps, it is the only row.
        return listOf(SystemAudioOption(null, RecorderStrings.ALL_SYSTEM_AUDIO, playing = false)) + selectable
    }
}
