package com.dralevo.aparte.ai.privacy.mac

import kotlin.jvm.JvmStatic

/** The JNI bridge to the native Apple text detectors. */
object DetectNative {
    /** Run Apple's detectors; returns JSON `[{start,kind,end},...]` or null. */
    @JvmStatic
    external fun scan(text: String, names: Boolean): String?
}
