// Stand-in for the host's test-suite run configuration and its type (registered by the host, as the Android plug-in does): a Gradle run of a
// module's test suite task, whose build the Gradle task manager extensions configure with the configuration's options.
package com.android.tools.idea.testartifacts.testsuite.runconfiguration

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.gradle.service.execution.GradleRunConfiguration

class TestSuiteRunConfiguration(project: Project, factory: ConfigurationFactory) : GradleRunConfiguration(project, factory, "")

class TestSuiteRunConfigurationType : ConfigurationType {
  private val factory = object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project) = TestSuiteRunConfiguration(project, this)
  }

  override fun getDisplayName() = "Android Test Suite"
  override fun getId() = "AndroidTestSuiteRunConfigurationType"
  override fun getConfigurationFactories() = arrayOf<ConfigurationFactory>(factory)
}
