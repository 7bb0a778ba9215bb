/*
 * Enumerates the four analytics delivery modes; nothing else is declared here.
 */
package com.dralevo.aparte.app.desktop

enum class AnalyticsDelivery { NONE, VALIDATE, SEND, DEBUG }
