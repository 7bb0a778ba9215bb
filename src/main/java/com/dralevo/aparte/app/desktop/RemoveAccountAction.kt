package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.calendar.CalendarStore
import org.koin.core.scope.Scope

/**
 * CalendarStore is fetched from the scope on each call, so the scope must still be open.
 */
private class RemoveAccountAction(private val scope: Scope) : suspend (String) -> Unit {
    override suspend operator fun invoke(uid: String) {
        scope.get<CalendarStore>(null, null).removeAccount(uid)
    }
}
