package com.dralevo.aparte.ui.assistant

import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ui.designsystem.PickerOption

/** A model picker's rows: each model's label, under its connection when there are several. */
fun List<ModelOption>.picks(): List<PickerOption> = map { PickerOption(it.label, it.group, it.name) }

/** What a pick is tracked under, parallel to [picks]: the kind of provider, never the model's own name. */
fun List<ModelOption>.trackedValues(): List<String> = map { it.target.connection.kind.name.lowercase() }
