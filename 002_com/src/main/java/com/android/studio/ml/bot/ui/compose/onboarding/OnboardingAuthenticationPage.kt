/*
 * Builds the authentication step of the onboarding flow as Compose UI. The step shows a welcome
 * blurb, a sign-in button and an experimental-feature notice, plus a geolock error box when the
 * region check reports Blocked. The scaffolded variant wraps the page in the shared onboarding
 * navigation and gates its Next action on the same auth and geolock state the page displays.
 * Clicks on the sign-in button are not handled here; they go back to the caller through
 * onLogInClick.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox
import com.android.studio.ml.geolock.GeolockChecker
import com.intellij.icons.AllIcons

import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Wraps the page in OnboardingPageScaffold and passes the back, next and login callbacks straight
 * through, so the caller owns all navigation and authentication actions.
 */
@Composable
fun OnboardingAuthenticationPageWithScaffold(
        appNameProvider: ApplicationNameProvider,
        authState: Authenticator.AuthState,
        isGeolocked: GeolockChecker.GeolockState,
        canGoForward: Boolean,
        canGoBackwards: Boolean,
        isLastPage: Boolean,
        onBackClick: () -> Unit,
        onNextClick: () -> Unit,
        onLogInClick: () -> Unit,
        modifier: Modifier = Modifier
) {
    // Forward navigation needs both conditions to hold. For example, authorized but Blocked gives
    // false, and not yet authorized with any geolock state also gives false.
    val actuallyCanGoForward = authState.hasAuthorized && isGeolocked != GeolockChecker.GeolockState.Blocked
    // The caller's canGoForward is combined with the local check, so either one can disable Next.
    OnboardingPageScaffold(canGoBackwards, canGoForward && actuallyCanGoForward, isLastPage, onBackClick, onNextClick, modifier) {
        // The caller's modifier reaches only the scaffold, and the inner page gets a plain
        // Modifier.
        OnboardingAuthenticationPage(
                appNameProvider,
                authState,
                isGeolocked,
                modifier = Modifier,
                onLogInClick = onLogInClick,
        )
    }
}

@Composable
fun OnboardingAuthenticationPage(
        appNameProvider: ApplicationNameProvider,
        authState: Authenticator.AuthState,

        isGeolocked: GeolockChecker.GeolockState,
        modifier: Modifier = Modifier,
        onLogInClick: () -> Unit,
) {
    // Stacks the main content box and the experimental notice, with 10dp between them.
    Column(modifier, Arrangement.spacedBy(10.dp)) {
        OnboardingBox {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val introBlurbText = SmlBundle.message("sml.studiobot.onboarding.step1.introBlurb.markdown", appNameProvider.applicationName)
                Text(introBlurbText, Modifier.testTag("chat.onboarding.authentication.welcome"))
                // The hasProfileInfo flag selects the explanation: one text says authorization is
                // required, and the other says an account is needed.
                val authBlurbText = if (authState.hasProfileInfo) {
                    SmlBundle.message("sml.studiobot.onboarding.step1.authRequirement.text")
                }
                else {
                    SmlBundle.message("sml.studiobot.onboarding.step1.accountRequirement.text")
                }
                Text(authBlurbText, Modifier.testTag("chat.onboarding.authentication.authBlurb"))
                AuthRow(authState, onLogInClick)
                // The error notice appears only for the Blocked state, and every other geolock
                // state renders nothing here.
                if (isGeolocked == GeolockChecker.GeolockState.Blocked) {
                    RoundedCornerBox(
                            StudioBotUi.Colors.BannerPanel.Error.foreground().toComposeColor(),
                            StudioBotUi.Colors.BannerPanel.Error.border().toComposeColor(),
                            backgroundColor = StudioBotUi.Colors.BannerPanel.Error.background().toComposeColor(),
                            modifier = Modifier.testTag("chat.onboarding.authentication.geolockNotice"),
                    ) {
                        onboardingAuthenticationPageGeolockNotice(appNameProvider)
                    }
                }
            }
        }
        // The border colour is kept in a variable because it is also used below to tint the bulb
        // icon.
        val borderColor = StudioBotUi.Colors.BannerPanel.Notice.border().toComposeColor()
        RoundedCornerBox(
                StudioBotUi.Colors.BannerPanel.Notice.foreground().toComposeColor(),
                borderColor,
                backgroundColor = StudioBotUi.Colors.BannerPanel.Notice.background().toComposeColor(),
                modifier = Modifier.testTag("chat.onboarding.authentication.experimentalNotice"),
        ) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon("actions/quickfixOffBulb.svg", null, AllIcons::class.java, tint = borderColor)
                val disclaimerMarkdown = SmlBundle.message("sml.studiobot.onboarding.step1.disclaimer.markdown", appNameProvider.applicationName)
                Text(disclaimerMarkdown)
            }
        }
    }
}

/**
 * Shows the sign-in button, and beside it a confirmation text that animates in once the user has
 * authorized.
 */
@Composable
private fun AuthRow(authState: Authenticator.AuthState, onLogInClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Once the user is authorized the button is disabled, so repeated login requests cannot be
        // made from this page.
        OutlinedButton(
                modifier = Modifier.testTag("chat.onboarding.authentication.authButton"),
                onClick = onLogInClick,
                enabled = !authState.hasAuthorized) {
            // The label follows the same hasProfileInfo split as the blurb above, choosing between
            // an authorize prompt and a login prompt.
            Text(
                    if (authState.hasProfileInfo) {
                        SmlBundle.message("sml.studiobot.onboarding.step1.auth.cta.authorize")
                    }
                    else {
                        SmlBundle.message("sml.studiobot.onboarding.step1.auth.cta.login")
                    },
            )
        }
        // A negative offset equal to the full width starts the text one width to the left. It
        // slides in from there while fading in and leaves the same way when hasAuthorized turns
        // false.
        AnimatedVisibility(
                authState.hasAuthorized,
                enter =
                        fadeIn() +
                                slideInHorizontally(initialOffsetX = { it -> -it }),
                exit =
                        fadeOut() +
                                slideOutHorizontally(targetOffsetX = { it -> -it }),
        ) {
            // Shown only while hasAuthorized is true, next to the now-disabled button.
            Text(SmlBundle.message("sml.studiobot.onboarding.step1.auth.alreadyLoggedIn.text"))
        }
    }
}

/** Tells the user that the assistant is not offered in their region. */
@Composable
fun onboardingAuthenticationPageGeolockNotice(appNameProvider: ApplicationNameProvider) =
  Text(SmlBundle.message("sml.studiobot.onboarding.step1.auth.geoLocked.label.html", appNameProvider.applicationName))
