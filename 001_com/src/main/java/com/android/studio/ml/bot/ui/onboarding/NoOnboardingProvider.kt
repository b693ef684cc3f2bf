/*
 * Acts as an onboarding provider whose state is fixed at ONBOARDED and whose actions do nothing.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** For providers that need no setup: no pages, and the user counts as onboarded. */
object NoOnboardingProvider : OnboardingProvider {
  override val onboardingState: OnboardingState = object : OnboardingState {
    override val currentState = MutableStateFlow(OnboardingState.State.ONBOARDED)
    // Nothing emits here, so collectors never restart onboarding.
    override val restartOnboarding = MutableSharedFlow<Unit>()
    override fun setUserHasCompletedOnboarding() {}
    override fun setUserHasNotCompletedOnboarding() {}
    override fun clearOnboardingRelatedSettings(project: Project) {}
  }

  override val pageCount = 0

  /**
   * With pageCount 0 no index is valid, so every call throws IllegalStateException.
   */
  override fun createPage(index: Int, project: Project) = error("Page $index does not exist")

  override fun onFinishClick() {}
}
