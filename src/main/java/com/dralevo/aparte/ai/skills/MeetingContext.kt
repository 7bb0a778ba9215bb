/*
 * Immutable meeting description: title, date text and language hint are required; background,
 * type, plan and prep default to null, and code defaults to false.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.storage.InterviewPlan

data class MeetingContext(
    val title: String,
    val date: String,
    val language: LanguageHint,
    val background: String? = null,
    val code: Boolean = false,
    val type: MeetingType? = null,
    val plan: InterviewPlan? = null,
    val prep: String? = null
)
