package com.android.studio.ml.journeys.gradle

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import org.jetbrains.plugins.gradle.service.execution.GradleRunConfiguration

/** Set on the Gradle execution settings of a journeys run, so that the journeys task manager configures its build. */
val JOURNEYS_RUN_CONFIG_USER_KEY: Key<Boolean> = Key.create("JOURNEYS_RUN_CONFIG")

/** A Gradle run of the journeys test task, for all journeys of a module or for one journey file. */
class JourneysRunConfiguration(project: Project, factory: ConfigurationFactory) : GradleRunConfiguration(project, factory, "") {
  init {
    putUserData(JOURNEYS_RUN_CONFIG_USER_KEY, true)
  }
}

class JourneysRunConfigurationType : ConfigurationType {
  private val factory = object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project) = JourneysRunConfiguration(project, this)
  }

  override fun getDisplayName() = "Journeys"
  override fun getConfigurationTypeDescription() = "Runs journeys with Gradle"
  override fun getIcon() = AllIcons.Actions.Execute
  override fun getId() = "JourneysRunConfigurationType"
  override fun getConfigurationFactories() = arrayOf<ConfigurationFactory>(factory)
}
