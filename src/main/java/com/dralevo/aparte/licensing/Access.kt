package com.dralevo.aparte.licensing

/** The product the user has access to. */
enum class Access { NONE, TRIAL, SUBSCRIBED, LIFETIME }
