/*
 * Lists the onboarding steps a page-based flow can show, in declaration order.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

enum class ComposeOnboardingPage {
  Authentication,
  PrivacyNotice,
  TermsAcceptance,
  ContextSharing,
}
