package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.Disposable
import kotlinx.coroutines.flow.StateFlow

/** The onboarding of a project's active model provider (a project service). */
interface ActiveOnboardingProvider : Disposable {
  val onboardingProvider: StateFlow<OnboardingProvider>

  val onboardingState: StateFlow<OnboardingState>
}
