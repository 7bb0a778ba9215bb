/*
 * Names three possible outcomes: applied, parked or refused.
 */
package com.dralevo.aparte.core.sync

enum class Received { APPLIED, PARKED, REFUSED }
