package com.android.studio.ml.journeys.run

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

/** Runs journeys with the build of a project system of type [P]. */
interface JourneysRunToken<P : AndroidProjectSystem> {
  /** Whether [configuration] runs the journey [file] of [module]. */
  fun isRunConfigurationForJourneyFile(configuration: RunConfiguration, file: VirtualFile, module: Module): Boolean
}
