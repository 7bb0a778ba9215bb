package com.dralevo.aparte.core.audio.mac

import com.dralevo.aparte.core.audio.AudioApp
import com.dralevo.aparte.core.audio.InputDevice

/**
 * Parsers for the native listing calls, split from the fetch so the framing
 * and the degraded shapes stay testable without a host.
 *
 * Malformed records drop only their own row.
 */
object Listings {

    /**
     * ASCII record and unit separators.
     */
    private const val RECORD = '\u001E'
    private const val FIELD = '\u001F'

    fun inputDevices(text: String?): List<InputDevice> =
        records(text).mapNotNull { f ->
            if (f.size < 3) return@mapNotNull null
            // Fields past the third are ignored; anything but "1" reads as not default.
            InputDevice(uid = f[0], name = f[1], isDefault = f[2] == "1")
        }

    /**
     * distinctBy keeps the first row per bundle and pid; unparsable pids all become -1 and
     * collapse per bundle.
     */
    fun audioApps(text: String?): List<AudioApp> =
        records(text)
            .mapNotNull { f ->
                if (f.size < 3 || f[0].isBlank()) return@mapNotNull null
                // A missing fourth field reads as not using input.
                AudioApp(
                    bundleId = f[0],
                    pid = f[1].toIntOrNull() ?: -1,
                    playing = f[2] == "1",
                    usingInput = f.getOrNull(3) == "1",
                )
            }
            // drop repeated rows for the same bundle and pid
            .distinctBy { it.bundleId to it.pid }

    /**
     * Null text and empty records, such as after a trailing separator, give no rows.
     */
    private fun records(text: String?): List<List<String>> =
        (text ?: "")
            .split(RECORD)
            .filter { it.isNotEmpty() }
            .map { it.split(FIELD) }
}
