/*
 * Stores onboarding completion in the application-level StudioBotAppSettings service and exposes
 * it as a state flow. The flow starts from the persisted flag. Each setter writes the flag, pushes
 * the matching state, logs the change and reports a configuration metric. restartOnboarding is a
 * shared flow with no replay, and this class never emits to it.
 */
package com.android.studio.ml.bot.ui.onboarding

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Settings-based implementation of [OnboardingState]. */
@StabilityInferred(parameters = 0)
class SettingsOnboardingState : OnboardingState {
  private val logger = Logger.getInstance(SettingsOnboardingState::class.java)
  private val settings = service<StudioBotAppSettings>()

  /**
   * The settings flag is read only once, at construction. After that, only the two setters below
   * change the flow's value.
   */
  private val _onboardingCompletedFlow = MutableStateFlow(if (settings.onboardingCompleted) OnboardingState.State.ONBOARDED else OnboardingState.State.ONBOARDING)
  override val currentState = _onboardingCompletedFlow.asStateFlow()
  override val restartOnboarding = MutableSharedFlow<Unit>()

  override fun setUserHasCompletedOnboarding() {
    settings.onboardingCompleted = true
    // tryEmit on a MutableStateFlow always succeeds. Emitting the state it already holds does not
    // notify collectors, although the flag write, the log and the metric still happen.
    _onboardingCompletedFlow.tryEmit(OnboardingState.State.ONBOARDED)
    logger.info("Onboarding marked as completed")
    MetricsReporter.getInstance()
      .logConfigurationEvent(ConfigurationEvent(onboardingCompleted = true))
  }

  override fun setUserHasNotCompletedOnboarding() {
    settings.onboardingCompleted = false
    _onboardingCompletedFlow.tryEmit(OnboardingState.State.ONBOARDING)
    logger.info("Onboarding completion has been reset")
    MetricsReporter.getInstance()
      .logConfigurationEvent(ConfigurationEvent(onboardingCompleted = false))
  }

  /**
   * This does nothing here, so the project argument is unused.
   */
  override fun clearOnboardingRelatedSettings(project: Project) {}
}
