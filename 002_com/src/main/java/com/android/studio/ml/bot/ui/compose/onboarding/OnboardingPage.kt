package com.android.studio.ml.bot.ui.compose.onboarding

/** Possible pages to display in [OnboardingView].*/
enum class OnboardingPage {
  Authentication,
  PrivacyNotice,
  TermsAcceptance,
  ContextSharing
}
