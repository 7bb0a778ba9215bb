/*
 * Lists the answer formats a skill may declare.
 */
package com.dralevo.aparte.ai.skills

enum class SkillOutput { MARKDOWN, JSON }
