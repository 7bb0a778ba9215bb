/*
 * Declares the Kotlin side of the native audio library's JNI entry points. Each external works
 * only after load() has linked the library, which is why MacAudioCatalog calls load() before every
 * listing call. Listings parses the nullable text from audioProcesses and inputDevices, and
 * HostClock uses hostNanos to map host-clock instants onto nanoTime.
 */
package com.dralevo.aparte.core.audio.mac

import com.dralevo.aparte.core.common.NativeLibrary

/**
 * JNI surface of the native audio library.
 *
 * Names match the JNI symbols Java_com_dralevo_aparte_core_audio_mac_MacAudioNative_*.
 */
object MacAudioNative {

    fun load() = NativeLibrary.load()
    /**
     * A getter with no backing field, so every access re-reads NativeLibrary.available instead of
     * keeping a cached value.
     */
    val available get() = NativeLibrary.available

    @JvmStatic external fun tapOpen(bundlePrefix: String): Int
    @JvmStatic external fun micOpen(uid: String): Int

    @JvmStatic external fun captureRate(handle: Int): Double
    @JvmStatic external fun captureRead(handle: Int, buffer: FloatArray, nanos: LongArray): Int
    @JvmStatic external fun captureDropped(handle: Int): Long
    @JvmStatic external fun captureClose(handle: Int)

    /**
     * Returns record- and field-separated text that Listings.audioApps splits into rows. A null
     * result parses as an empty list.
     */
    @JvmStatic external fun audioProcesses(): String?
    @JvmStatic external fun inputDevices(): String?
    @JvmStatic external fun micPermission(): Int
    @JvmStatic external fun micRequest(): Int
    /** Current host-clock time in nanoseconds, unlike nanoTime. */
    @JvmStatic external fun hostNanos(): Long
    @JvmStatic external fun activityBegin(reason: String): Int
    @JvmStatic external fun activityEnd(handle: Int)
    /** Hands a URL to the system to open. */
    @JvmStatic external fun openUrl(url: String): Int
    @JvmStatic external fun thermalState(): Int
    @JvmStatic external fun lowPower(): Int

    @JvmStatic external fun aecCreate(rate: Int): Int
    @JvmStatic external fun aecProcess(handle: Int, render: FloatArray, capture: FloatArray): Int
    @JvmStatic external fun aecDestroy(handle: Int)

    @JvmStatic external fun processStats(out: LongArray): Int
}
