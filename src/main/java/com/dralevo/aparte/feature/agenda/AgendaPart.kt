package com.dralevo.aparte.feature.agenda

/** Which group a row belongs to. */
internal enum class AgendaPart { NOW, TODAY }
