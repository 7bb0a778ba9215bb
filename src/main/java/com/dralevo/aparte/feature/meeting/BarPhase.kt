package com.dralevo.aparte.feature.meeting

/** Phase of a recording. */
enum class BarPhase { /** audio is being set up. */ PREPARING, RECORDING, PAUSED, FINALIZING }
