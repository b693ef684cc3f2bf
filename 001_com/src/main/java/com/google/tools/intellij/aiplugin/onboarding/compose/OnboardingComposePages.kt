package com.google.tools.intellij.aiplugin.onboarding.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingAuthenticationPage
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.android.studio.ml.geolock.GeolockChecker
import com.google.tools.intellij.aiplugin.SmlIjBundle.message
import com.google.tools.intellij.aiplugin.onboarding.controller.GcpProjectSelectionController
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

// The other product's onboarding pages in Compose: sign-in, the Cloud project, and the tier-based page that follows
// the user's tier.

/** Sign-in: the product's welcome and the sign-in button while [state] is not authorized. */
@Composable
fun AuthComposeOnboardingPage(state: Authenticator.AuthState, modifier: Modifier, productName: ApplicationNameProvider, onAuthenticate: () -> Unit) =
  OnboardingAuthenticationPage(productName, state, GeolockChecker.GeolockState.NotBlocked, modifier, onAuthenticate)

/** The Cloud project: the chosen one, or the button that opens the chooser. */
@Composable
fun GcpProjectComposeOnboardingPage(selectedProject: String?, modifier: Modifier, onSelect: () -> Unit) {
  OnboardingBox(modifier.testTag("aiplugin.onboarding.gcpProject")) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text(message("aiplugin.onboarding.gcpProject.intro.text"))
      if (selectedProject.isNullOrBlank()) {
        OutlinedButton(onSelect, Modifier.testTag("aiplugin.onboarding.gcpProject.select")) { Text(message("aiplugin.onboarding.gcpProject.select")) }
      } else {
        Text(message("aiplugin.onboarding.gcpProject.selected.label", selectedProject))
      }
    }
  }
}

/** Follows the user's tier: loading, the Cloud project to choose (the API then enabled in it), or the error with Reload. */
@Composable
fun TierBasedComposePage(modifier: Modifier, project: Project) {
  val state by UserTierService.getInstance().currentState.collectAsState()
  val controller = remember(project) { GcpProjectSelectionController(project, true) }
  val selected by controller.selectedProjectName.collectAsState()
  when (val tier = state) {
    is UserTierService.State.UserInput -> GcpProjectComposeOnboardingPage(selected, modifier) { controller.onSelectProject() }
    is UserTierService.State.Error -> OnboardingBox(modifier.testTag("aiplugin.onboarding.tier.error")) {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tier.modelError?.message ?: message("aiplugin.error.onboarding.text"))
        OutlinedButton({ UserTierService.getInstance().refresh() }) { Text(message("aiplugin.onboarding.tier.reload")) }
      }
    }
    else -> OnboardingBox(modifier.testTag("aiplugin.onboarding.tier.loading")) { Text(message("aiplugin.onboarding.tier.loading")) }
  }
}
