/*
 * Compose pages of the enterprise sign-in flow. The first signs the user in and shows the
 * account's product variant. The second lets the user pick between the individual and business
 * variants. The third picks a Google Cloud project for a business user. The pages move nowhere on
 * their own: each reports the user's action through its callbacks, and the caller holds the flow's
 * state and chooses the next page. Each page's root carries a test tag from LayoutTags.Login, and
 * its labels come from the enterprise message bundle.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ProductVariant
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingAuthenticationPage
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.android.studio.ml.enterprise.GiasEnterpriseBundle.message
import com.android.studio.ml.geolock.GeolockChecker
import com.google.tools.intellij.aiplugin.onboarding.compose.GcpProjectComposeOnboardingPage
import com.google.tools.intellij.aiplugin.onboarding.controller.GcpProjectSelectionController
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text

/**
 * Sign-in: the sign-in button until the user is authorized, then the account's product variant and Continue, which
 * is enabled once the variant is known.
 */
@Composable
fun GeminiAndroidLoginPage(
  appNameProvider: ApplicationNameProvider,
  authState: Authenticator.AuthState,
  currentVariant: ProductVariant,
  canContinue: Boolean,
  onLogIn: () -> Unit,
  onContinue: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(modifier.testTag(LayoutTags.Login.loginPage), Arrangement.spacedBy(10.dp)) {
    // The geolock state is fixed to NotBlocked here rather than checked, so the sign-in part
    // depends only on authState.
    OnboardingAuthenticationPage(appNameProvider, authState, GeolockChecker.GeolockState.NotBlocked, onLogInClick = onLogIn)
    if (authState.hasAuthorized) {
      // The key is built from the variant's enum name, for example gias.login.variant.Free, so
      // each variant shown here needs a matching bundle entry.
      Text(message("gias.login.variant.${currentVariant.name}"))
      // Continue stays disabled while canContinue is false, such as while the variant is not yet
      // known.
      DefaultButton(onContinue, enabled = canContinue) { Text(message("gias.login.continue")) }
    }
  }
}

/** The account [username] may use [appName] for individuals or for businesses: the user picks one. */
@Composable
fun DasherProductVariationSelectionPage(
  username: String,
  appName: String,
  onAuthorizationError: () -> Unit,
  onVariantSelected: (ProductVariant) -> Unit,
  modifier: Modifier = Modifier,
  @Suppress("UNUSED_PARAMETER") onOverflowAction: (String) -> Unit,
) {
  // The choice starts on GeminiForBusinesses and survives recomposition, but it reaches the caller
  // only when Continue is pressed.
  var choice by remember { mutableStateOf(ProductVariant.GeminiForBusinesses) }
  OnboardingBox(modifier.testTag(LayoutTags.Login.productVariantSelectionPage)) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text(message("gias.login.variant.choose", username, appName))
      // Only these two variants are offered, Free first, each labelled by the same name-based key
      // as on the sign-in page.
      for (variant in listOf(ProductVariant.Free, ProductVariant.GeminiForBusinesses)) {
        RadioButtonRow(message("gias.login.variant.${variant.name}"), choice == variant, { choice = variant })
      }
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Switch account only calls onAuthorizationError and does nothing more here.
        OutlinedButton(onAuthorizationError) { Text(message("gias.login.switchAccount")) }
        // Continue hands the radio choice current at the click to onVariantSelected.
        DefaultButton({ onVariantSelected(choice) }) { Text(message("gias.login.continue")) }
      }
    }
  }
}

/** The Google Cloud project of a business user [username]: Continue once one is chosen, Start Over back to the choice of variant. */
@Composable
fun DasherProjectSelectionPage(
  project: Project,
  username: String,
  onStartOver: () -> Unit,
  onComplete: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The controller is kept for this composition and made again only when project changes.
  val controller = remember(project) { GcpProjectSelectionController(project, true) }
  // selected follows the controller's selected project name, so the page recomposes once the user
  // picks one.
  val selected by controller.selectedProjectName.collectAsState()
  Column(modifier.testTag(LayoutTags.Login.projectSelectionPage), Arrangement.spacedBy(10.dp)) {
    Text(message("gias.login.project.intro", username))
    // Clicking the picker asks the controller to select a project, and the result comes back
    // through selectedProjectName.
    GcpProjectComposeOnboardingPage(selected, Modifier) { controller.onSelectProject() }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      OutlinedButton(onStartOver) { Text(message("gias.login.startOver")) }
      // A null or blank name keeps Continue disabled.
      DefaultButton(onComplete, enabled = !selected.isNullOrBlank()) { Text(message("gias.login.continue")) }
    }
  }
}
