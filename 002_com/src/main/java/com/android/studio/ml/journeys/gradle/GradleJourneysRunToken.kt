package com.android.studio.ml.journeys.gradle

import com.android.studio.ml.journeys.run.JourneysRunToken
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

/** Runs journeys with the project's Gradle build: a journey's run is its journeys run configuration. */
class GradleJourneysRunToken : JourneysRunToken<AndroidProjectSystem> {
  override fun isRunConfigurationForJourneyFile(configuration: RunConfiguration, file: VirtualFile, module: Module) =
    JourneysRunConfigurationHelper.isRunConfigurationForJourneyFile(configuration, file, module)
}
