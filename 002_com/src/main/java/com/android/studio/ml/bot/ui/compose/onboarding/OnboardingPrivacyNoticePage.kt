/*
 * Renders the privacy-notice onboarding step as a bold title and a body message, both read from
 * SmlBundle and given test tags. The scaffold variant puts that content inside
 * OnboardingPageScaffold and passes the navigation flags and back/next callbacks through
 * unchanged.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.ApplicationNameProvider

import org.jetbrains.jewel.ui.component.Text

@Composable
internal fun OnboardingPrivacyNoticePageWithScaffold(
  appNameProvider: ApplicationNameProvider,
  canGoForward: Boolean,
  canGoBackwards: Boolean,
  isLastPage: Boolean,
  onBackClick: () -> Unit,
  onNextClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // This composable does not decide navigation state; the caller supplies canGoForward,
  // canGoBackwards and isLastPage, and the scaffold owns the back and next controls.
  OnboardingPageScaffold(
    canGoForward = canGoForward,
    isLastPage = isLastPage,
    canGoBackwards = canGoBackwards,
    modifier = modifier,
    onBackClick = onBackClick,
    onNextClick = onNextClick,
  ) {
    OnboardingPrivacyNoticePage(applicationNameProvider = appNameProvider)
  }
}

@Composable
internal fun OnboardingPrivacyNoticePage(applicationNameProvider: ApplicationNameProvider, modifier: Modifier = Modifier) {
  OnboardingBox(modifier) {
    // The title and body are stacked with a fixed 10 dp gap between them.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text(
        modifier = Modifier.Companion.testTag("chat.onboarding.privacy.title"),
        text = SmlBundle.message("sml.studiobot.onboarding.step2.privacyNotice.title.plaintext"),
        fontWeight = FontWeight.Bold,
      )

      Text(
        modifier = Modifier.Companion.testTag("chat.onboarding.privacy.label"),
        text =
          SmlBundle.message(
            "sml.studiobot.onboarding.step2.privacyNotice.body.markdown",
            applicationNameProvider.applicationName,
          ),
      )
    }
  }
}
