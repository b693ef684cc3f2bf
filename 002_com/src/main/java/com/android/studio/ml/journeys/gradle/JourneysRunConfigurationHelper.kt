/*
 * Builds, finds and starts Gradle run configurations that run journeys tests for a module.
 * startJourneyGradleTask reuses a configuration whose filter parameter names the same journey file
 * in the same external project, or else builds one through applySingleJourneyConfiguration, then
 * selects it and runs it with the default run executor. The single-journey and all-journeys setups
 * both go through applyBaseConfiguration, which fails when the module has no Android Gradle model
 * to derive the task name from. The filter argument written into the script parameters is what
 * getFileNameFromFilterParam later reads back with a regex, so the two formats must stay in step.
 */
package com.android.studio.ml.journeys.gradle

import com.android.tools.idea.execution.common.DeployableToDevice
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.testartifacts.testsuite.GradleRunConfigurationExtension
import com.android.utils.StringHelper
import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

/** Helper for Journeys Gradle run configurations. */
class JourneysRunConfigurationHelper {

  companion object {
    /**
     * The all-journeys configuration is recognized only by this exact name, so changing it stops
     * isRunConfigurationForAllJourneys from matching configurations saved earlier.
     */
    const val RUN_ALL_JOURNEYS_CONFIGURATION_NAME: String = "All journeys"

    /**
     * The Gradle property name; both filterArgument and the regex in getFileNameFromFilterParam
     * are built from it.
     */
    const val JOURNEY_PLUGIN_FILTER_PARAM = "journeysFilter"

    /** The Gradle argument that filters the journeys run to [filter], quoted when it holds a space. */
    fun filterArgument(filter: String) =
      "-P$JOURNEY_PLUGIN_FILTER_PARAM=${if (filter.any { it.isWhitespace() }) "\"$filter\"" else filter}"

    /**
     * True only for a journeys configuration that points at the module's external project path and
     * has the all-journeys name; a module with no external project path never matches.
     */
    fun isRunConfigurationForAllJourneys(configuration: RunConfiguration, module: Module): Boolean {
      if (configuration !is JourneysRunConfiguration) {
        return false
      }
      val externalProjectPath = ExternalSystemApiUtil.getExternalProjectPath(module) ?: return false
      if (configuration.getSettings().getExternalProjectPath() != externalProjectPath) {
        return false
      }
      return configuration.name == RUN_ALL_JOURNEYS_CONFIGURATION_NAME
    }

    fun isRunConfigurationForJourneyFile(
      configuration: RunConfiguration,
      file: VirtualFile,
      module: Module,
    ): Boolean {
      if (configuration !is JourneysRunConfiguration) {
        return false
      }
      // Only the immediate parent is checked, so the file must sit directly inside a directory
      // named journeysTest.
      if (!isJourneySourceDirectory(file.getParent())) {
        return false
      }
      val externalProjectPath = ExternalSystemApiUtil.getExternalProjectPath(module) ?: return false
      if (configuration.getSettings().getExternalProjectPath() != externalProjectPath) {
        return false
      }
      // A configuration with no script parameters, or with no filter ending in xml, never matches;
      // only the bare file name is compared, not its directory.
      val filenameFromFilterParam = getFileNameFromFilterParam(configuration) ?: return false
      return filenameFromFilterParam == file.getName()
    }

    fun isJourneySourceDirectory(file: VirtualFile): Boolean {
      return file.isDirectory && file.name == "journeysTest"
    }

    fun applySingleJourneyConfiguration(
      configuration: JourneysRunConfiguration,
      journeyName: String,
      fileName: String,
      externalProjectPath: String,
      module: Module,
    ): Boolean {
      if (!applyBaseConfiguration(configuration, externalProjectPath, module)) {
        return false
      }
      // For example, the journey "Login flow" in login.xml gives the name "login.xml (Login
      // flow)".
      configuration.setName(createConfigurationNameFromJourneyName(journeyName, fileName))
      // The filter is appended after any existing parameters with a space between them, so with
      // none set the result is " -PjournesFilter=login.xml" with a leading space.
      configuration
        .getSettings()
        .setScriptParameters(
          "${configuration.getSettings().getScriptParameters() ?: ""} ${filterArgument(fileName)}"
        )
      return true
    }

    fun applyAllJourneysConfiguration(
      configuration: JourneysRunConfiguration,
      externalProjectPath: String,
      module: Module,
    ): Boolean {
      if (!applyBaseConfiguration(configuration, externalProjectPath, module)) {
        return false
      }
      // No filter argument is added here, so the task runs every journey.
      configuration.name = RUN_ALL_JOURNEYS_CONFIGURATION_NAME
      return true
    }

    fun startJourneyGradleTask(
      journeyName: String,
      file: VirtualFile,
      project: Project,
      module: Module,
    ) {
      // Does nothing unless the journeys execution flag is on, the same flag
      // JourneysGradleTaskManager checks before injecting its init script.
      if (!StudioFlags.JOURNEYS_WITH_GEMINI_EXECUTION.get()) {
        return
      }
      val runManager = RunManager.getInstance(project)
      val existingSettings = getExistingRunConfigurationSettings(runManager, file, module)
      val runnerAndConfigurationSettings =
        existingSettings ?: createNewRunConfigurationSettings(runManager, file, module, journeyName)
      // Null when no existing configuration matches and a new one cannot be built, for example
      // when the module has no Android model; nothing runs in that case.
      if (runnerAndConfigurationSettings == null) {
        return
      }
      runManager.setSelectedConfiguration(runnerAndConfigurationSettings)
      val executor: Executor = DefaultRunExecutor.getRunExecutorInstance()
      ProgramRunnerUtil.executeConfiguration(runnerAndConfigurationSettings, executor)
    }

    private fun applyBaseConfiguration(
      configuration: JourneysRunConfiguration,
      externalProjectPath: String,
      module: Module,
    ): Boolean {
      // Returns false before touching the configuration when no task name can be derived, so a
      // failed apply leaves the configuration unchanged.
      val journeysTestTaskName = getJourneysTestTaskName(module) ?: return false
      configuration.getSettings().setTaskNames(listOf(journeysTestTaskName))
      configuration.getSettings().setExternalProjectPath(externalProjectPath)
      // Marks the run as a test run that is deployable to a device and that shows its results in
      // the Android test suite view.
      configuration.setRunAsTest(true)
      configuration.putUserData(DeployableToDevice.getKEY(), true)
      configuration.putUserData(
        GradleRunConfigurationExtension.BooleanOptions.SHOW_TEST_RESULT_IN_ANDROID_TEST_SUITE_VIEW
          .getUserDataKey(),
        true,
      )
      return true
    }

    internal fun createConfigurationNameFromJourneyName(
      journeyName: String,
      journeyFileName: String,
    ): String {
      // Names longer than 100 characters are cut to their first 100 plus "...", so a 150-character
      // name gives 103 characters inside the parentheses.
      val displayName =
        if (journeyName.length <= 100) {
          journeyName
        } else {
          journeyName.substring(0, 100) + "..."
        }
      return "$journeyFileName ($displayName)"
    }

    private fun getExistingRunConfigurationSettings(
      runManager: RunManager,
      file: VirtualFile,
      module: Module,
    ): RunnerAndConfigurationSettings? {
      // Takes the first match in the run manager's order and ignores any later matching
      // configurations.
      return runManager.getAllSettings().firstOrNull {
        isRunConfigurationForJourneyFile(it.configuration, file, module)
      }
    }

    private fun createNewRunConfigurationSettings(
      runManager: RunManager,
      file: VirtualFile,
      module: Module,
      journeyName: String,
    ): RunnerAndConfigurationSettings? {
      val configurationFactory = JourneysRunConfigurationType().configurationFactories[0]
      // Created with an empty name, which applySingleJourneyConfiguration replaces; the
      // configuration is added to the run manager only after setup succeeds, so a failed setup
      // leaves no entry behind.
      val configuration = runManager.createConfiguration("", configurationFactory)
      val externalProjectPath = ExternalSystemApiUtil.getExternalProjectPath(module) ?: return null
      val runConfiguration = configuration.configuration as? JourneysRunConfiguration ?: return null
      if (
        !applySingleJourneyConfiguration(
          runConfiguration,
          journeyName,
          file.name,
          externalProjectPath,
          module,
        )
      ) {
        return null
      }
      runManager.addConfiguration(configuration)
      return configuration
    }

    internal fun getJourneysTestTaskName(module: Module): String? {
      val androidFacet = AndroidFacet.getInstance(module) ?: return null
      val gradleAndroidModel = GradleAndroidModel.get(androidFacet) ?: return null
      val variant = gradleAndroidModel.selectedVariantName
      // For example, the selected variant "debug" gives "validateDebugJourneysTest"; capitalizing
      // with the US locale keeps the result independent of the default locale.
      return "validate" + StringHelper.usLocaleCapitalize(variant) + "JourneysTest"
    }

    private fun getFileNameFromFilterParam(configuration: JourneysRunConfiguration): String? {
      val scriptParameters = configuration.getSettings().getScriptParameters() ?: return null
      // The greedy leading ".*" makes the last filter argument win. The optional quotes around the
      // capture mean that both -PjournesFilter=a.xml and the quoted form written for names with
      // spaces yield the bare name, for example a.xml.
      val regex = Regex("^.*-P$JOURNEY_PLUGIN_FILTER_PARAM=\"?(.*.xml)\"?.*$")
      val matches = regex.find(scriptParameters)
      return matches?.groups?.get(1)?.value
    }
  }
}
