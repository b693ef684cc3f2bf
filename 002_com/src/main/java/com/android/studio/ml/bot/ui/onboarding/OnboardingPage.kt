package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.Disposable
import kotlinx.coroutines.flow.Flow

/** UI element representing an onboarding page. */
interface OnboardingPage : Disposable {
  /**
   * A flow rather than a value, so a page can allow or block proceeding as its state changes.
   */
  val canProceed: Flow<Boolean>
}
