package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.session.InterruptedRecovery
import com.dralevo.aparte.core.session.MeetingRetention
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.feature.library.LibraryPresenter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

private fun interruptedRecovery(scope: Scope, params: ParametersHolder): InterruptedRecovery =
    InterruptedRecovery(
        scope.get<MeetingRepository>(),
        scope.get<WallClock>(),
    )

// The meeting currently selected in the library is passed along so retention can spare it.
private fun meetingRetention(scope: Scope, params: ParametersHolder): MeetingRetention =
    MeetingRetention(scope.get<MeetingRepository>(), scope.get<SettingsStore>(), scope.get<WallClock>(), {
        // The presenter state is read each time the lambda runs, not when retention is built, so
        // the current selection counts. No selection gives an empty set; otherwise the set holds
        // just that one meeting.
        scope.get<LibraryPresenter>().state.value
            .run { selected }
            .let(::listOfNotNull)
            .toSet()
    })
