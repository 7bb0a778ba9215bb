/*
 * Gives a meeting's four states; ProtoMeeting.planned is true only for PLANNED.
 */
package com.dralevo.aparte.app.desktop.prototype

enum class ProtoStatus { PLANNED, RECORDING, DONE, INTERRUPTED }
