/*
 * Builds and recognizes test suite run configurations for journeys from a right-click location,
 * provided the Journeys-with-Gemini and AGP test suite flags are both on. Setup and matching
 * follow the same path: resolve file and module, get the journey test suite context, then choose
 * the suite-root, other-directory or single-file branch. onFirstRun lets the helper settle the
 * test task name, which may involve a popup, before the run starts.
 */
package com.android.studio.ml.journeys.gradle.runconfiguration

import com.android.studio.ml.journeys.JourneyUtils
import com.android.studio.ml.journeys.run.JourneysXmlUtils
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.testartifacts.testsuite.runconfiguration.TestSuiteRunConfiguration
import com.android.tools.idea.testartifacts.testsuite.runconfiguration.TestSuiteRunConfigurationType
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.ConfigurationFromContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlToken
import com.intellij.util.getBestPopupPosition

/**
 * A producer that handles checking and creating a [TestSuiteRunConfiguration] from a right click context location.
 */
class JourneysTestSuiteRunConfigurationProducer : LazyRunConfigurationProducer<TestSuiteRunConfiguration>() {
  /**
   * Takes the first factory registered by TestSuiteRunConfigurationType.
   */
  override fun getConfigurationFactory(): ConfigurationFactory {
    return ConfigurationTypeUtil.findConfigurationType(TestSuiteRunConfigurationType::class.java)
      .configurationFactories[0]
  }

  override fun shouldReplace(
    self: ConfigurationFromContext,
    other: ConfigurationFromContext,
  ): Boolean {
    // Always true, so this producer's configuration is preferred over any other one offered for
    // the same context.
    return true
  }

  /**
   * Returning false means no configuration is produced, which covers disabled flags, a missing
   * location, file or module, and files outside a journey test suite.
   */
  override fun setupConfigurationFromContext(
    configuration: TestSuiteRunConfiguration,
    context: ConfigurationContext,
    sourceElement: Ref<PsiElement>,
  ): Boolean {
    // If the flag is not enabled, do nothing.
    if (!StudioFlags.JOURNEYS_WITH_GEMINI_EXECUTION.get() || !StudioFlags.AGP_TEST_SUITES_ENABLED.get()) {
      return false
    }

    val location = context.location ?: return false
    val virtualFile = location.virtualFile ?: return false
    val module = context.module ?: return false

    val journeyTestSuiteContext =
      JourneysTestSuiteRunConfigurationHelper.getJourneyTestSuiteContext(module, virtualFile) ?: return false

    if (virtualFile.isDirectory) {
      // Right-clicking exactly the suite root runs every journey; any deeper directory is treated
      // as a filter.
      if (journeyTestSuiteContext.testSuiteRootPath == virtualFile.toNioPath()) {
        JourneysTestSuiteRunConfigurationHelper.applyAllJourneysConfiguration(configuration, journeyTestSuiteContext)
        return true
      }

      // The null journey name filters by directory only.
      JourneysTestSuiteRunConfigurationHelper.applyFilteredJourneyConfiguration(
        configuration,
        virtualFile,
        journeyTestSuiteContext,
        null,
      )
      return true
    } else {
      val project = context.project
      // Non-journey files are declined even when inside the test suite.
      if (!JourneyUtils.isJourneyFile(virtualFile, project)) {
        return false
      }

      val psiElement = sourceElement.get()
      // Declines when the clicked element yields no journey name, e.g. a token that is not the
      // first leaf of a journey tag.
      val journeyName = getJourneyNameFromPsiElement(psiElement) ?: return false

      JourneysTestSuiteRunConfigurationHelper.applyFilteredJourneyConfiguration(
        configuration,
        virtualFile,
        journeyTestSuiteContext,
        journeyName,
      )
      return true
    }
  }

  /**
   * Mirrors the branches of setupConfigurationFromContext so an existing configuration for the
   * same location is matched rather than duplicated.
   */
  override fun isConfigurationFromContext(
    configuration: TestSuiteRunConfiguration,
    context: ConfigurationContext,
  ): Boolean {
    // If the flag is not enabled, do nothing.
    if (!StudioFlags.JOURNEYS_WITH_GEMINI_EXECUTION.get() || !StudioFlags.AGP_TEST_SUITES_ENABLED.get()) {
      return false
    }

    val location = context.location ?: return false
    val virtualFile = location.virtualFile ?: return false
    val module = context.module ?: return false

    // Cheap rejection of configurations not tied to this file and module, done before the context
    // lookup.
    if (!JourneysTestSuiteRunConfigurationHelper.isRunConfigurationThatRunsJourneyFile(
        configuration,
        virtualFile,
        module,
      )
    ) {
      return false
    }

    if (virtualFile.isDirectory) {
      val journeyTestSuiteContext =
        JourneysTestSuiteRunConfigurationHelper.getJourneyTestSuiteContext(module, virtualFile) ?: return false

      if (journeyTestSuiteContext.testSuiteRootPath == virtualFile.toNioPath()) {
        return JourneysTestSuiteRunConfigurationHelper.isConfigurationForAllJourneyTests(configuration)
      }

      return JourneysTestSuiteRunConfigurationHelper.isConfigurationForFilteredJourneyTest(
        configuration,
        virtualFile,
        module,
      )
    } else {
      val project = context.project
      // The && stops before the configuration check when the file is not a journey file.
      return JourneyUtils.isJourneyFile(virtualFile, project) &&
        JourneysTestSuiteRunConfigurationHelper.isConfigurationForFilteredJourneyTest(
          configuration,
          virtualFile,
          module,
        )
    }
  }

  override fun onFirstRun(
    configuration: ConfigurationFromContext,
    context: ConfigurationContext,
    startRunnable: Runnable,
  ) {
    // Any missing piece returns without calling startRunnable, so the run does not start.
    val location = context.location ?: return
    val virtualFile = location.virtualFile ?: return
    val module = context.module ?: return

    val testSuiteConfiguration = configuration.configuration as? TestSuiteRunConfiguration ?: return

    // startRunnable runs only from the helper's trailing callback; the popup, if one is shown, is
    // placed by getBestPopupPosition using the context's data context.
    JourneysTestSuiteRunConfigurationHelper.configureTestTaskNameForConfiguration(
      testSuiteConfiguration,
      virtualFile,
      module,
      showPopup = { popup: JBPopup ->
        val dataContext = context.dataContext
        popup.show(getBestPopupPosition(dataContext))
      },
    ) {
      startRunnable.run()
    }
  }

  private fun getJourneyNameFromPsiElement(psiElement: PsiElement): String? {
    // Accepts either the first leaf token of a journey tag or a whole journey XML file; anything
    // else gives null.
    return if (psiElement is XmlToken && JourneysXmlUtils.isFirstLeafTokenOfJourneyTag(psiElement)) {
      JourneysXmlUtils.getJourneyNameFromJourneyTagLeafToken(psiElement)
    } else if (psiElement is XmlFile && JourneysXmlUtils.isJourneyFile(psiElement)) {
      JourneysXmlUtils.getJourneyNameFromJourneyFile(psiElement)
    } else {
      null
    }
  }
}
