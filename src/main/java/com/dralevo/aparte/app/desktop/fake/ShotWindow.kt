/*
 * Enumerates four window kinds as plain constants, with no fields or methods.
 */
package com.dralevo.aparte.app.desktop.fake

enum class ShotWindow { MAIN, TRANSCRIPT, AUDIT, PLANS }
