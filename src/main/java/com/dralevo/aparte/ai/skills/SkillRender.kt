package com.dralevo.aparte.ai.skills

/** How a skill's result is rendered. */
enum class SkillRender { MARKDOWN, CHECKLIST, ANSWER, INSIGHT }
