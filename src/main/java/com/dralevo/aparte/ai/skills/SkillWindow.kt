package com.dralevo.aparte.ai.skills

sealed interface SkillWindow {
    data class Recent(val ms: Long) : SkillWindow
    data object All : SkillWindow
    data object None : SkillWindow
}
