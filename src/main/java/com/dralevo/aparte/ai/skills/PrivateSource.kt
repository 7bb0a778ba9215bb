package com.dralevo.aparte.ai.skills

/** Where the check found something worth asking about. */
enum class PrivateSource { MEMORY, CUSTOMIZATIONS, ASSISTANTS }
