/*
 * Provides the privacy notice onboarding page, built either as a Swing panel or as Compose
 * content. Its forward flag starts true and the class never changes it, so this page never holds
 * the user back, and leaving it stores nothing.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AidaOnboardingPrivacyNoticePage
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.intellij.ide.BrowserUtil

import javax.swing.JComponent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AidaOnboardingPage2(private val appNameProvider: ApplicationNameProvider) : OnboardingProvider.OnboardingPage {

  override val canNavigateForward: StateFlow<Boolean> = MutableStateFlow(true)

  override fun createSwingPageComponent(): JComponent {
    return OnboardingPage2Panel(appNameProvider)
  }

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    val privacyModifier = modifier
      .testTag("chat.onboarding.privacy.root")
      .widthIn(min = 300.dp, max = 500.dp)
    // Each link the notice page reports is passed to the IDE browser helper to open.
    AidaOnboardingPrivacyNoticePage(appNameProvider, privacyModifier, {
      BrowserUtil.browse(it)
    })
  }

  override fun onNavigateAway() = Unit
}
