package com.dralevo.aparte.core.model

/**
 * How a segment's [Segment.speakerId] was decided. [AUTO] is an automatic
 * match; [USER] is a deliberate user confirmation.
 */
enum class SpeakerSource { AUTO, USER }
