package com.dralevo.aparte.core.documents.mac

/** JNI into the macOS native library.
 *  Byte-array in/out; `null` when nothing is returned. */
object FilesNative {
    /**
     * Callers run NativeLibrary.load() first; unbound external calls throw UnsatisfiedLinkError.
     */
    @JvmStatic external fun doc(bytes: ByteArray): ByteArray?
    @JvmStatic external fun ocr(bytes: ByteArray): ByteArray?
}
