package com.dralevo.aparte.feature.subscription

/**
 * What kind of news the summary's warning is. A tone, not a colour: how it is
 * shown belongs to the screen.
 */
enum class SummaryTone { WARNING, INFO }
