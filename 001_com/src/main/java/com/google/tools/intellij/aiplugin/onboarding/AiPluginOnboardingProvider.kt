/*
 * Supplies onboarding pages whose number and kind depend on a feature flag read once. It builds
 * each page by index when asked and shows them one at a time in Compose with a forward button.
 * Sign-in on any page launches the authenticator's login in the project's coroutine scope.
 * Finishing records completion in the shared onboarding state.
 */
package com.google.tools.intellij.aiplugin.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.util.getSafeCoroutineScope
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.onboarding.compose.OnboardingViewControllerPage
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * The other product's onboarding: with tier-aware onboarding one page, sign-in then the page of the user's tier;
 * without it sign-in, then the Cloud project. It is done when [onboardingState] says so.
 */
class AiPluginOnboardingProvider(override val onboardingState: OnboardingState) : OnboardingProvider {
  /**
   * Read once at construction, so pageCount and createPage agree for this provider's whole life
   * even if the flag changes later.
   */
  private val tierAware = FeatureFlagsService.getInstance().tierAwareOnboardingEnabled()

  override val pageCount = if (tierAware) 1 else 2

  override fun createPage(index: Int, project: Project): OnboardingProvider.OnboardingPage {
    // The trailing Unit discards the launched Job, so the lambda fits a () -> Unit callback.
    val logIn = { project.getSafeCoroutineScope().launch { Authenticator.current().logIn() }; Unit }
    // Conditions are checked in order. With the flag on, index 0 yields the tier-aware page;
    // otherwise 0 is sign-in and 1 is the Cloud project page.
    return when {
      tierAware && index == 0 -> OnboardingViewControllerPage(project, onAuthenticate = logIn)
      index == 0 -> AuthOnboardingPage(onAuthenticate = logIn)
      index == 1 -> GcpProjectOnboardingPage(project)
      else -> error("Page $index does not exist")
    }
  }

  override fun onFinishClick() = onboardingState.setUserHasCompletedOnboarding()

  /** The pages in Compose, one at a time, with Next (Finish on the last) once the page allows it. */
  @Composable
  fun Pages(project: Project, modifier: Modifier) {
    var index by remember { mutableStateOf(0) }
    val page = remember(index) { createPage(index, project) }
    // A new page is built only when index changes. The effect then calls onNavigateAway on the
    // page it replaces, and on the current page when Pages leaves composition.
    DisposableEffect(page) { onDispose { page.onNavigateAway() } }
    val canGoForward by page.canNavigateForward.collectAsState()
    Column(modifier.padding(16.dp), Arrangement.spacedBy(12.dp)) {
      page.ComposePageContent(Modifier)
      if (pageCount > 1) {
        // With two pages, index 0 shows Next and moves to 1, where Finish marks onboarding
        // complete. A single page shows no button.
        OutlinedButton({ if (index < pageCount - 1) index++ else onFinishClick() }, enabled = canGoForward) {
          Text(if (index < pageCount - 1) "Next" else "Finish")
        }
      }
    }
  }
}
