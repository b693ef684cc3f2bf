package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.Disposable
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/** The onboarding of a project's active model provider (a project service). */
interface ActiveOnboardingProvider : Disposable {
  val onboardingProvider: StateFlow<OnboardingProvider>

  val onboardingState: StateFlow<OnboardingState>

  /** Whether the onboarding is to be shown: until the current provider's onboarding is done. */
  @OptIn(ExperimentalCoroutinesApi::class)
  val shouldShowOnboarding: Flow<Boolean>
    get() = onboardingState.flatMapLatest { it.currentState }.map { it != OnboardingState.State.ONBOARDED }
}
