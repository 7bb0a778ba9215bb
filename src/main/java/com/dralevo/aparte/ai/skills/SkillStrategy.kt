/*
 * Lists the ways a skill can be run: auto, single or chunked.
 */
package com.dralevo.aparte.ai.skills

enum class SkillStrategy { AUTO, SINGLE, CHUNKED }
