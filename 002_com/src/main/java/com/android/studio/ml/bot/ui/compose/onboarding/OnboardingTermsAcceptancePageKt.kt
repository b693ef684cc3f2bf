/*
 * Builds the terms-acceptance onboarding page and a wrapper that puts it inside the shared page
 * scaffold. The inner page keeps its own checkbox state and reports each toggle through a
 * callback. The wrapper copies that value into its own state and lets the scaffold move forward
 * only when the box is checked and the caller also allows it.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Text

@Composable
fun OnboardingTermsAcceptancePageWithScaffold(
  canGoForward: Boolean,
  canGoBackwards: Boolean,
  isLastPage: Boolean,
  onBackClick: () -> Unit,
  onNextClick: () -> Unit,
  modifier: Modifier = Modifier,
  appNameProvider: ApplicationNameProvider,
) {
  // Starts false, so Next stays disabled until the user ticks the checkbox.
  var hasUserAcceptedTerms by remember { mutableStateOf(false) }

  OnboardingPageScaffold(
    canGoBackwards = canGoBackwards,
    canGoForward = canGoForward && hasUserAcceptedTerms,
    isLastPage = isLastPage,
    onBackClick = onBackClick,
    onNextClick = onNextClick,
    modifier = modifier,
  ) {
    OnboardingTermsAcceptancePage(
      applicationNameProvider = appNameProvider,
      startWithCheckboxSelected = false,
      onUserAcceptedTermsChange = { hasUserAcceptedTerms = it },
    )
  }
}

/**
 * Third page of the StudioBot onboarding flow, which handles the terms of service acceptance.
 */
@Composable
fun OnboardingTermsAcceptancePage(
  applicationNameProvider: ApplicationNameProvider,
  startWithCheckboxSelected: Boolean,
  modifier: Modifier = Modifier,
  onUserAcceptedTermsChange: (Boolean) -> Unit,
) {
  OnboardingBox(modifier = modifier) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text(
        text = SmlBundle.message("sml.studiobot.onboarding.step3.blurb.markdown"),
        modifier = Modifier.testTag("chat.onboarding.terms.blurb"),
      )
      // The start value is read only on first composition. Later changes to
      // startWithCheckboxSelected do not reset the checkbox.
      var hasUserAcceptedTerms by remember { mutableStateOf(startWithCheckboxSelected) }
      CheckboxRow(
        text =
          SmlBundle.message(
            "sml.studiobot.onboarding.step3.checkbox.markdown",
            applicationNameProvider.applicationName,
          ),
        checked = hasUserAcceptedTerms,
        onCheckedChange =
          remember(onUserAcceptedTermsChange) {
            { checked: Boolean ->
              hasUserAcceptedTerms = checked
              onUserAcceptedTermsChange(checked)
            }
          },
        modifier = Modifier.testTag("chat.onboarding.terms.checkbox"),
      )
    }
  }
}
