/*
 * The five lifecycle states of a Meeting; Meeting.planned tests for PLANNED.
 */
package com.dralevo.aparte.core.model

enum class MeetingStatus { PLANNED, RECORDING, FINALIZING, DONE, INTERRUPTED }
