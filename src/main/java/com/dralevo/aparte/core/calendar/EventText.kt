package com.dralevo.aparte.core.calendar

import java.net.URI

/** An event's free text: descriptions made plain and bounded, and the meeting link found in them. */
object EventText {
    /** The longest description kept. */
    const val MAX = 4000

    /** [text] cut to [MAX] characters; blank gives null. */
    fun clip(text: String?): String? = text?.trim()?.take(MAX)?.trim()?.ifEmpty { null }

    /**
     * [html] as plain text: line and paragraph breaks become new lines, other tags go, the common
     * entities are decoded and runs of blank lines shrink to one. Text without tags comes back
     * trimmed.
     */
    fun plain(html: String?): String? {
        if (html == null) return null
        val text = html
            .replace(BREAK, "\n")
            .replace(TAG, "")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&amp;", "&")
        return text.lines().joinToString("\n") { it.trimEnd() }.replace(BLANK_LINES, "\n\n").trim().ifEmpty { null }
    }

    /** The first video-call link in [location], else in [description]; links of unknown hosts are passed over. */
    fun meetingLink(location: String?, description: String?): String? =
        listOfNotNull(location, description).firstNotNullOfOrNull { text ->
            URL.findAll(text).map { it.value.trimEnd('.', ',', ')', ';') }.firstOrNull { app(it) != MeetingApp.OTHER }
        }

    /** Which app [url] opens by its host; any other link is [MeetingApp.OTHER], none gives null. */
    fun app(url: String?): MeetingApp? {
        if (url == null) return null
        val host = runCatching { URI(url).host }.getOrNull()?.lowercase() ?: return MeetingApp.OTHER
        return when {
            host == "meet.google.com" -> MeetingApp.MEET
            host == "teams.microsoft.com" || host == "teams.live.com" -> MeetingApp.TEAMS
            host == "zoom.us" || host.endsWith(".zoom.us") -> MeetingApp.ZOOM
            else -> MeetingApp.OTHER
        }
    }

    private val BREAK = Regex("(?i)<br\\s*/?>|</p>|</div>|</li>")
    private val TAG = Regex("<[^>]*>")
    private val BLANK_LINES = Regex("\n{3,}")
    private val URL = Regex("https://[^\\s<>\"]+")
}
