package com.android.studio.ml

import androidx.compose.runtime.internal.StabilityInferred

import com.android.studio.ml.bot.StudioBotFlags

@StabilityInferred(parameters = 1)
object LoginPageProviderFlags {

  /**
   * Returns `true` if login should be separated from onboarding. `false` otherwise.
   */
  fun separateLoginFromOnboarding(): Boolean {
    // All three flags must be on. Evaluation short-circuits at the first false.
    return StudioBotFlags.isComposeToolWindowUiUsed &&
      StudioBotFlags.isAidaSimplifiedOnboardingEnabled &&
      StudioBotFlags.supportGiasEnterprise()
  }
}
