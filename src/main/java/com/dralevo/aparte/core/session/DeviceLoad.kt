package com.dralevo.aparte.core.session

/**
 * Strain the recording session reacts to.
 *
 * Defaults to a nominal thermal state and no low-power mode.
 */
data class DeviceLoad(
    val thermal: ThermalState = ThermalState.NOMINAL,
    val lowPower: Boolean = false,
)
