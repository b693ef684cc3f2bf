package com.android.studio.ml.journeys.gradle.runconfiguration

import com.android.studio.ml.journeys.gradle.JourneysRunConfigurationHelper
import com.android.tools.idea.execution.common.DeployableToDevice
import com.android.tools.idea.testartifacts.testsuite.GradleRunConfigurationExtension
import com.android.tools.idea.testartifacts.testsuite.runconfiguration.TestSuiteRunConfiguration
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import org.jetbrains.android.facet.AndroidFacet

/**
 * Helper for [TestSuiteRunConfiguration]s of a module's journeys: all journeys of its test suite, or those of one folder or file in it
 * (filtered with the journeys plug-in's parameter by their path in the suite).
 */
object JourneysTestSuiteRunConfigurationHelper {
  /** A module's journeys test suite: its root folder (the journeys source folder) and the Gradle project that builds it. */
  data class JourneyTestSuiteContext(val testSuiteRootPath: Path, val externalProjectPath: String)

  private val filterRegex = Regex("-P${JourneysRunConfigurationHelper.JOURNEY_PLUGIN_FILTER_PARAM}=(?:\"([^\"]+)\"|(\\S+))")

  /** The suite that holds [file] (or is it), when [file] lies in the journeys source folder of [module], an Android module. */
  fun getJourneyTestSuiteContext(module: Module, file: VirtualFile): JourneyTestSuiteContext? {
    val externalProjectPath = ExternalSystemApiUtil.getExternalProjectPath(module) ?: return null
    AndroidFacet.getInstance(module) ?: return null
    val root = generateSequence(file) { it.parent }.firstOrNull { JourneysRunConfigurationHelper.isJourneySourceDirectory(it) } ?: return null
    val rootPath = root.toNioPath()
    return if (rootPath.startsWith(Path.of(externalProjectPath))) JourneyTestSuiteContext(rootPath, externalProjectPath) else null
  }

  fun applyAllJourneysConfiguration(configuration: TestSuiteRunConfiguration, context: JourneyTestSuiteContext) {
    applyBaseConfiguration(configuration, context)
    configuration.name = JourneysRunConfigurationHelper.RUN_ALL_JOURNEYS_CONFIGURATION_NAME
  }

  /** Runs the journeys of [file], a folder or a journey file of the suite; a journey file's configuration is named after [journeyName]. */
  fun applyFilteredJourneyConfiguration(
    configuration: TestSuiteRunConfiguration,
    file: VirtualFile,
    context: JourneyTestSuiteContext,
    journeyName: String?,
  ) {
    applyBaseConfiguration(configuration, context)
    val filter = filterOf(file, context)
    configuration.name =
      journeyName?.let { JourneysRunConfigurationHelper.createConfigurationNameFromJourneyName(it, filter) } ?: filter
    configuration.getSettings().scriptParameters =
      "${configuration.getSettings().scriptParameters ?: ""} ${JourneysRunConfigurationHelper.filterArgument(filter)}"
  }

  /** Whether [configuration] runs journeys of the suite of [module] that holds [file]. */
  fun isRunConfigurationThatRunsJourneyFile(configuration: TestSuiteRunConfiguration, file: VirtualFile, module: Module): Boolean =
    configuration.getUserData(GeminiEnabledTestSuiteRunConfigurationExtension.BooleanOptions.FORWARD_STUDIO_GEMINI_ACCESS_TOKEN.userDataKey) == true &&
      getJourneyTestSuiteContext(module, file)?.externalProjectPath == configuration.getSettings().externalProjectPath

  fun isConfigurationForAllJourneyTests(configuration: TestSuiteRunConfiguration): Boolean = filterOf(configuration) == null

  fun isConfigurationForFilteredJourneyTest(configuration: TestSuiteRunConfiguration, file: VirtualFile, module: Module): Boolean {
    val context = getJourneyTestSuiteContext(module, file) ?: return false
    return filterOf(configuration) == filterOf(file, context)
  }

  /**
   * Gives [configuration] the module's journeys test task, then calls [onConfigured]; where there are several to choose from, the one
   * picked in the popup that [showPopup] shows.
   */
  fun configureTestTaskNameForConfiguration(
    configuration: TestSuiteRunConfiguration,
    file: VirtualFile,
    module: Module,
    showPopup: (JBPopup) -> Unit,
    onConfigured: () -> Unit,
  ) {
    val tasks = listOfNotNull(JourneysRunConfigurationHelper.getJourneysTestTaskName(module))
    val configure = { task: String ->
      configuration.getSettings().taskNames = listOf(task)
      onConfigured()
    }
    when {
      tasks.size == 1 -> configure(tasks.single())
      tasks.size > 1 -> showPopup(JBPopupFactory.getInstance().createPopupChooserBuilder(tasks).setTitle("Test task").setItemChosenCallback(configure).createPopup())
    }
  }

  /** Journeys runs go to a device, show their results in the test suite view and forward the Gemini access token to the build. */
  private fun applyBaseConfiguration(configuration: TestSuiteRunConfiguration, context: JourneyTestSuiteContext) {
    configuration.getSettings().externalProjectPath = context.externalProjectPath
    configuration.setRunAsTest(true)
    configuration.putUserData(DeployableToDevice.getKEY(), true)
    configuration.putUserData(GradleRunConfigurationExtension.BooleanOptions.SHOW_TEST_RESULT_IN_ANDROID_TEST_SUITE_VIEW.getUserDataKey(), true)
    configuration.putUserData(GeminiEnabledTestSuiteRunConfigurationExtension.BooleanOptions.FORWARD_STUDIO_GEMINI_ACCESS_TOKEN.userDataKey, true)
  }

  /** The path of [file] in the suite, with `/` between names. */
  private fun filterOf(file: VirtualFile, context: JourneyTestSuiteContext) =
    context.testSuiteRootPath.relativize(file.toNioPath()).joinToString("/")

  private fun filterOf(configuration: TestSuiteRunConfiguration) =
    filterRegex.find(configuration.getSettings().scriptParameters ?: "")?.let { it.groups[1]?.value ?: it.groups[2]?.value }
}
