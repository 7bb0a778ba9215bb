/*
 * Runs OCR on image bytes on the Default dispatcher, calling NativeLibrary.load() before the
 * native call and decoding the returned bytes to text.
 */
package com.dralevo.aparte.core.documents.mac

import com.dralevo.aparte.core.common.NativeLibrary
import com.dralevo.aparte.core.documents.ImageOcr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Image OCR through the macOS native library. */
class AppleImageOcr : ImageOcr {

    override val available: Boolean get() = NativeLibrary.available

    override suspend fun read(bytes: ByteArray): String? = withContext(Dispatchers.Default) {
        NativeLibrary.load()
        // A null native result passes through as null; otherwise the bytes are decoded as UTF-8.
        FilesNative.ocr(bytes)?.decodeToString()
    }
}
