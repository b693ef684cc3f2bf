/*
 * Renders the onboarding flow in Compose, driven by an OnboardingService. OnboardingRoot collects
 * the service's state flows and picks a page composable for the current page. It wires each page's
 * back, next and page-specific callbacks straight to service calls, so navigation and the chosen
 * settings live in the service rather than in the UI. OnboardingPageScaffold gives a page a frame
 * made of a centered avatar, the page content and a footer of navigation buttons. OnboardingBox
 * wraps content in a rounded, bordered box styled from StudioBotUi colors and metrics.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox
import com.android.studio.ml.bot.ui.compose.components.constrainedWidth
import icons.SmlIconsCompose
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.bridge.toPaddingValues
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

@Composable
fun OnboardingRoot(
  onboardingService: OnboardingService,
  appNameProvider: ApplicationNameProvider,
  modifier: Modifier = Modifier,
) {
  // collectAsState makes this composable recompose whenever the flow emits, so a service call such
  // as nextPage() changes which branch below is shown.
  val currentPage by onboardingService.currentPage.collectAsState()

  val isLastPage by onboardingService.isLastPage.collectAsState()
  // These flags are shared by every page. hasNextPage becomes canGoForward, which enables the Next
  // or Finish button, and hasPreviousPage decides whether a Back button is drawn at all.
  val isGeolocked by onboardingService.geolockState.collectAsState()
  val hasNextPage by onboardingService.hasNextPage.collectAsState()
  val canGoBackwards by onboardingService.hasPreviousPage.collectAsState()

  Box(modifier = modifier, contentAlignment = Alignment.Center) {
    // Pages without a branch below fall through to the empty else, leaving the centered Box with
    // no content.
    when (currentPage) {
      ComposeOnboardingPage.Authentication -> {
        // The authentication state is collected only inside this branch, so it is observed only
        // while the Authentication page is the current one.
        val authenticationState by onboardingService.authState.collectAsState()

        // Each branch repeats the same 16 dp padding and the 300 to 500 dp width limits; change
        // them together so pages keep the same size.
        val contentModifier =
          Modifier
            .padding(16.dp)
            .constrainedWidth(   /* min= */ 300.dp, /* max= */ 500.dp)

        OnboardingAuthenticationPageWithScaffold(
          canGoForward = hasNextPage,
          canGoBackwards = canGoBackwards,
          isLastPage = isLastPage,
          onBackClick = { onboardingService.previousPage() },
          onNextClick = { onboardingService.nextPage() },
          onLogInClick = { onboardingService.performAuthentication() },
          authState = authenticationState,
          isGeolocked = isGeolocked,
          modifier = contentModifier.testTag("chat.onboarding.authentication"),
          appNameProvider = appNameProvider,
        )
      }
      ComposeOnboardingPage.PrivacyNotice -> {
        val contentModifier =
          Modifier
            .padding(16.dp)
            .constrainedWidth(   /* min= */ 300.dp, /* max= */ 500.dp)

        OnboardingPrivacyNoticePageWithScaffold(
          canGoForward = hasNextPage,
          canGoBackwards = canGoBackwards,
          isLastPage = isLastPage,
          onBackClick = { onboardingService.previousPage() },
          onNextClick = { onboardingService.nextPage() },
          modifier = contentModifier.testTag("chat.onboarding.privacy"),
          appNameProvider = appNameProvider,
        )
      }

      // This branch puts the test tag inside contentModifier, whereas the other branches add it at
      // the call site. The resulting modifier chain is the same.
      ComposeOnboardingPage.TermsAcceptance -> {
        val contentModifier =
          Modifier
            .padding(16.dp)
            .constrainedWidth(   /* min= */ 300.dp, /* max= */ 500.dp)
            .testTag("chat.onboarding.terms")

        OnboardingTermsAcceptancePageWithScaffold(
          canGoForward = hasNextPage,
          canGoBackwards = canGoBackwards,
          isLastPage = isLastPage,
          onBackClick = { onboardingService.previousPage() },
          onNextClick = { onboardingService.nextPage() },
          modifier = contentModifier,
          appNameProvider = appNameProvider,
        )
      }

      ComposeOnboardingPage.ContextSharing -> {
        val contextSharingMode by onboardingService.contextSharingMode.collectAsState()
        val contextSharingProjectOptedIn by
          onboardingService.projectContextSharingState.collectAsState()

        val contentModifier =
          Modifier
            .padding(16.dp)
            .constrainedWidth(   /* min= */ 300.dp, /* max= */ 500.dp)

        OnboardingContextSharingPageWithScaffold(
          canGoForward = hasNextPage,
          canGoBackwards = canGoBackwards,
          isLastPage = isLastPage,
          contextSharingMode = contextSharingMode,
          projectContextSharing = contextSharingProjectOptedIn,
          onBackClick = { onboardingService.previousPage() },
          onNextClick = { onboardingService.nextPage() },
          onSelectionChange = { newContextSharingMode, newProjectContextSharing ->
            onboardingService.setContextSharingMode(newContextSharingMode)
            onboardingService.setProjectContextSharingState(newProjectContextSharing)
          },
          modifier = contentModifier.testTag("chat.onboarding.contextSharing"),
        )
      }

      else -> {}
    }
  }
}

@Composable
fun OnboardingPageScaffold(
  canGoBackwards: Boolean,
  canGoForward: Boolean,
  isLastPage: Boolean,
  onBackClick: () -> Unit,
  onNextClick: () -> Unit,
  modifier: Modifier = Modifier,
  pageContent: @Composable () -> Unit,
) {
  // Children are spaced 20 dp apart and centered vertically as a group. They are start-aligned by
  // default, but the avatar overrides this to center and the footer overrides it to end.
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.Start,
  ) {
    // Avatar
    val avatarPainter by SmlIconsCompose.BotAvatarLarge().getPainter()
    // A null contentDescription marks the avatar as decorative, so accessibility services skip it.
    Image(
      painter = avatarPainter,
      contentDescription = null,
      modifier =
        Modifier.align(Alignment.CenterHorizontally).testTag("chat.onboarding.scaffold.image"),
    )

    // Content
    pageContent()

    // Footer
    Row(
      modifier = Modifier.align(Alignment.End),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // With no previous page, the Back button is left out entirely rather than shown disabled.
      if (canGoBackwards) {
        OutlinedButton(
          onClick = onBackClick,
          modifier = Modifier.testTag("chat.onboarding.scaffold.backButton"),
        ) { Text(SmlBundle.message("sml.studiobot.onboarding.button.back")) }
      }

      // Finish and Next both call onNextClick, and only the label and test tag differ. What
      // happens after the last page therefore depends on the service's nextPage().
      if (isLastPage) {
        DefaultButton(
          onClick = onNextClick,
          modifier = Modifier.testTag("chat.onboarding.scaffold.finishButton"),
          enabled = canGoForward,
        ) { Text(SmlBundle.message("sml.studiobot.onboarding.button.finish")) }
      } else {
        DefaultButton(
          onClick = onNextClick,
          modifier = Modifier.testTag("chat.onboarding.scaffold.nextButton"),
          enabled = canGoForward,
        ) { Text(SmlBundle.message("sml.studiobot.onboarding.button.next")) }
      }
    }
  }
}

@Composable
fun OnboardingBox(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // The colors and metrics are read on every composition and converted below. Stroke width and
  // corner radius are plain numbers turned into dp, and the insets become Compose padding values.
  val foreground = StudioBotUi.Colors.Onboarding.Box.foreground()
  val border = StudioBotUi.Colors.Onboarding.Box.border()
  val background = StudioBotUi.Colors.Onboarding.Box.background()
  val strokeWidth = StudioBotUi.Metrics.Onboarding.Box.strokeWidth
  val contentPadding = StudioBotUi.Metrics.Onboarding.Box.insets
  val cornerSize = StudioBotUi.Metrics.Onboarding.Box.cornerRadius

  RoundedCornerBox(
    backgroundColor = foreground.toComposeColor(),
    borderColor = border.toComposeColor(),
    strokeWidth = strokeWidth.dp,
    cornerRadius = cornerSize.dp,
    innerColor = background.toComposeColor(),
    padding = contentPadding.toPaddingValues(),
    modifier = modifier,
  ) {
    content()
  }
}
