package com.dralevo.aparte.feature.meeting

/** An AI entry point: its [id], the [name] shown and the [command] it runs, if any. */
data class SkillChoice(val id: String, val name: String, val command: String?)
