/*
 * Lists the four phases a ConnectFlow moves through, starting at CONSENT by default.
 */
package com.dralevo.aparte.feature.settings

enum class ConnectPhase { CONSENT, WAITING, CALENDARS, FAILED }
