/*
 * Closes the library whenever the calendar is shown, else does nothing.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.library.LibraryPresenter

internal fun closeLibraryForCalendar(showCalendar: Boolean, library: LibraryPresenter) {
    if (showCalendar) library.close()
}
