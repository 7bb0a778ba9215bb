package com.dralevo.aparte.feature.notes

/** O que entra no contexto enviado à IA. */
enum class AssistScope { NOTE, EVERYTHING }
