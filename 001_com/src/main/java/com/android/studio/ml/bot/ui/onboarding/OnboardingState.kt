package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** Where the user stands in a model provider's onboarding. */
interface OnboardingState {
  enum class State { INITIALIZING, ONBOARDING, ONBOARDED }

  val currentState: StateFlow<State>

  /** Emits when the onboarding is to start over. */
  val restartOnboarding: SharedFlow<Unit>

  fun setUserHasCompletedOnboarding()

  fun setUserHasNotCompletedOnboarding()

  fun clearOnboardingRelatedSettings(project: Project)
}
