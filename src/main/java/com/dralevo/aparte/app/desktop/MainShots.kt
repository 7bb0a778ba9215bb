/*
 * Builds one desktop shot stage from the given presenters and windows plus three services resolved
 * from Koin, wraps it with the output directory in a FakeShots runner, and runs the shots chosen
 * by a system property before tearing down the recording session.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.app.desktop.fake.DesktopShotStage
import com.dralevo.aparte.app.desktop.fake.FakeCall
import com.dralevo.aparte.app.desktop.fake.FakeShot
import com.dralevo.aparte.app.desktop.fake.FakeShots
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NoteChatRepository
import com.dralevo.aparte.feature.audit.AuditBrowser
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.subscription.PaywallPresenter

import java.io.File

import kotlin.system.exitProcess

import org.koin.core.Koin

// Runs the fake screenshot walk on a desktop stage, then stops and releases the
// recording session and exits the process.
internal suspend fun runMainShots(
  shotLanguage: AppLanguage,
  library: LibraryPresenter,
  mainWindow: MainWindowState,
  generalChat: GeneralChat,
  koin: Koin,
  presenter: RecorderPresenter,
  call: FakeCall,
  windows: AppWindows,
  paywall: PaywallPresenter,
  shotDir: File,
  session: RecordingSession,
) {
  // Each koin.get resolves its dependency here, so a missing Koin definition throws before any
  // shot is taken.
  val stage =
    DesktopShotStage(
      shotLanguage,
      library,
      mainWindow,
      generalChat,
      koin.get<NoteChatRepository>(),
      koin.get<MeetingRepository>(),
      presenter,
      call,
      koin.get<AuditBrowser>(),
      windows,
      paywall,
    )
  val shots =
    FakeShots(
      shotDir,
      stage,
    )
  // System.getProperty returns null when the property is unset, and pick receives that null
  // unchanged.
  val pick = FakeShot.pick(System.getProperty("aparte.fake.shots.only"))
  shots.run(pick)
  // Reached only if run returns normally; an exception from run skips stop, release and exit.
  session.stop()
  session.release()
  // exitProcess never returns, so exit status 0 follows every completed run.
  exitProcess(0)
}
