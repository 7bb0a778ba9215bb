/*
 * Pairs one agenda event with the group it is shown under.
 */
package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.AgendaEvent

data class AgendaRow(val part: AgendaPart, val event: AgendaEvent)
