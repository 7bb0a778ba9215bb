package com.dralevo.aparte.core.sync

/**
 * The sync key helpers. Keys are the backend's namespaced `{type}:{id}` strings; these build them
 * and parse their parts.
 */
object Keys {
    /**
     * The type prefixes that begin each key.
     */
    const val MEETING = "meeting"
    const val TRANSCRIPT = "transcript"
    const val NOTE = "note"
    const val MESSAGE = "message"
    const val AGENT = "agent"
    const val GROUP = "group"

    /**
     * For example, meeting("abc") is "meeting:abc", and uid recovers "abc".
     */
    fun meeting(uid: String) = "meeting:$uid"

    /**
     * For example, transcript("abc", 3) is "transcript:abc:3": uid gives "abc" and index gives 3.
     */
    fun transcript(uid: String, index: Long) = "transcript:$uid:$index"

    /** A transcript segment's name, built from its meeting uid and index. */
    fun transcriptName(uid: String, index: Long) = "$uid-$index"

    /** The meeting uid a meeting, transcript, or note key belongs to. */
    fun uid(key: String): String = key.substringAfter(':').substringBefore(':')

    /** The segment index a transcript key names. */
    fun index(key: String): Long = key.substringAfterLast(':').toLong()
}
