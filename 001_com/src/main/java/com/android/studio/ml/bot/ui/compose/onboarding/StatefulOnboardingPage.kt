package com.android.studio.ml.bot.ui.compose.onboarding

/** An onboarding page that keeps the choices made on it until [reset] clears them. */
interface StatefulOnboardingPage {
  fun reset()
}
