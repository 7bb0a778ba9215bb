package com.dralevo.aparte.core.documents.mac

import com.dralevo.aparte.core.common.NativeLibrary
import com.dralevo.aparte.core.documents.Extracted
import com.dralevo.aparte.core.documents.LegacyDocReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Legacy `.doc` reading through the macOS native library.
 */
class AppleDocReader : LegacyDocReader {

    override val available: Boolean get() = NativeLibrary.available

    override suspend fun read(bytes: ByteArray): Extracted? = withContext(Dispatchers.Default) {
        // The library is loaded first because the external call below needs it.
        NativeLibrary.load()
        FilesNative.doc(bytes)?.decodeToString()?.let(::parse)
    }

    companion object {
        /** The native returns a count on the first line, then the text. */
        fun parse(raw: String): Extracted? {
            // A first line that is not a number makes the whole result null.
            val struck = raw.substringBefore('\n').toIntOrNull() ?: return null
            // "3\nab" gives text "ab" with count 3; a bare "3" gives empty text.
            return Extracted(raw.substringAfter('\n', ""), struck)
        }
    }
}
