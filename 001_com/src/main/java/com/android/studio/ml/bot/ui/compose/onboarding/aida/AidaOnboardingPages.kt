/*
 * Each function hands one of the shared onboarding pages its arguments, reordered to match that
 * page: the application name provider for the texts, the state to show and the callback that
 * reports changes. The authentication page gets the sign-in and geolock states and a callback that
 * starts sign-in.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.aida

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingAuthenticationPage
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingContextSharingPage
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingPrivacyNoticePage
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingTermsAcceptancePage
import com.android.studio.ml.geolock.GeolockChecker

// The AIDA onboarding pages in Compose, drawn by the Compose onboarding's pages. [onLinkClick] opens a
// link of the page's text.

@Composable
fun AidaOnboardingAuthenticationPage(
  modifier: Modifier,
  appNameProvider: ApplicationNameProvider,
  authenticationState: Authenticator.AuthState,
  isGeolocked: GeolockChecker.GeolockState,
  onAuthenticate: () -> Unit,
  onLinkClick: (String) -> Unit,
) = OnboardingAuthenticationPage(appNameProvider, authenticationState, isGeolocked, modifier, onAuthenticate)

/**
 * The privacy notice gets only the name provider and the modifier, so it shows text and reports
 * nothing back.
 */
@Composable
fun AidaOnboardingPrivacyNoticePage(appNameProvider: ApplicationNameProvider, modifier: Modifier, onLinkClick: (String) -> Unit) =
  OnboardingPrivacyNoticePage(appNameProvider, modifier)

/**
 * The accepted state is not kept here: it comes in as isAccepted, and toggles go out through
 * onAcceptedTermsChanged.
 */
@Composable
fun AidaOnboardingTermsAcceptancePage(
  appNameProvider: ApplicationNameProvider,
  isAccepted: Boolean,
  modifier: Modifier,
  onLinkClick: (String) -> Unit,
  onAcceptedTermsChanged: (Boolean) -> Unit,
) = OnboardingTermsAcceptancePage(appNameProvider, isAccepted, modifier, onAcceptedTermsChanged)

/**
 * The IDE-wide sharing mode and this project's answer go in together, and any change reports both
 * values as a pair.
 */
@Composable
fun AidaOnboardingContextSharingPage(
  contextSharingMode: ContextSharingMode,
  projectContextSharing: ProjectContextSharing,
  modifier: Modifier,
  onLinkClick: (String) -> Unit,
  onContextSharingOptionChanged: (ContextSharingMode, ProjectContextSharing) -> Unit,
) = OnboardingContextSharingPage(contextSharingMode, projectContextSharing, modifier, onContextSharingOptionChanged)
