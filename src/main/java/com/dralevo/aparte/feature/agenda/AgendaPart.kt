package com.dralevo.aparte.feature.agenda

/** Which group a row belongs to. */
enum class AgendaPart { NOW, TODAY }
