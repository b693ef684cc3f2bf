/*
 * Deletes the saved settings files, then checks that values set on one StudioBotAppSettings
 * instance are read by a new instance, and that the project's context-sharing choice is read back
 * in the same way.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The assistant's settings are written to the config folder and read back by a new instance, as after a restart. */
class StudioBotSettingsPersistenceTest {
  /**
   * Deleting the files when the instance is built makes a fresh instance start from false, false
   * and Unknown.
   */
  private val noSavedSettings = listOf("ai.settings.xml", "ai.project.settings.xml").map { Files.deleteIfExists(Path.of(PathManager.getConfigPath(), "options", it)) }

  @Test
  fun `settings changed by one instance are read back by a new one`() {
    val fresh = StudioBotAppSettings()
    assertEquals(Triple(false, false, ContextSharingMode.Unknown), Triple(fresh.isAcceptedCurrentTerms, fresh.onboardingCompleted, fresh.contextSharingMode))
    fresh.apply { isAcceptedCurrentTerms = true; onboardingCompleted = true; contextSharingMode = ContextSharingMode.AskPerProject }
    val read = StudioBotAppSettings()
    assertEquals(Triple(true, true, ContextSharingMode.AskPerProject), Triple(read.isAcceptedCurrentTerms, read.onboardingCompleted, read.contextSharingMode))
    // The opt-in is written by one project-settings instance and read by a separate one.
    StudioBotProjectSettingsImpl().setProjectContextSharing(StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn)
    assertEquals(StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn, StudioBotProjectSettingsImpl().getProjectContextSharing())
  }
}
