/*
 * Checks ContextSharingSettingsProvider.isContextSharingAllowed for every pairing of the
 * application-wide sharing mode and the project's sharing choice. Both settings are plain
 * instances registered as services on a mock application and project, so the provider sees
 * whatever values the test sets on them.
 */
package com.android.tools.idea.studiobot.configuration

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ContextSharingSettingsProviderTest {
  private val settings = StudioBotAppSettings()
  private val projectSettings = StudioBotProjectSettingsImpl()
  private val project = MockProject(null, Disposer.newDisposable())

  init {
    // The application stays for the whole test run, as the IDE's does.
    val disposable = Disposer.newDisposable()
    val application = MockApplication(disposable)
    ApplicationManager.setApplication(application, disposable)
    application.registerService(StudioBotAppSettings::class.java, settings)
    project.registerService(StudioBotProjectSettings::class.java, projectSettings)
  }

  @Test
  fun `files are shared when always allowed, or asked per project and this project opted in`() {
    // Builds the full cross product, sets both settings for each pair, and keeps only the pairs
    // the provider allows.
    val allowed = ContextSharingMode.entries.flatMap { mode ->
      ProjectContextSharing.entries.map { sharing ->
        settings.contextSharingMode = mode
        projectSettings.setProjectContextSharing(sharing)
        Triple(mode, sharing, ContextSharingSettingsProvider.isContextSharingAllowed(project))
      }
    }.filter { it.third }.map { it.first to it.second }
    // Expected: AlwaysShare with every project choice, plus AskPerProject only with OptedIn.
    // Sorting by mode ordinal groups the allowed pairs by mode so they line up with this list.
    assertEquals(
      ProjectContextSharing.entries.map { ContextSharingMode.AlwaysShare to it } +
        (ContextSharingMode.AskPerProject to ProjectContextSharing.OptedIn),
      allowed.sortedBy { it.first.ordinal },
    )
  }
}
