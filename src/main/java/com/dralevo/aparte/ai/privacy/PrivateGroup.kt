package com.dralevo.aparte.ai.privacy

/** Themed grouping of private data. */
enum class PrivateGroup { CONTACT, CREDENTIAL, DOCUMENT, FINANCIAL, LOCATION, USER }
