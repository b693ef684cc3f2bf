package com.android.studio.ml.bot.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import kotlinx.coroutines.flow.StateFlow

/** Leads the user through a model provider's setup, page by page. */
interface OnboardingProvider {
  val onboardingState: OnboardingState

  val pageCount: Int

  /** The page at [index], in 0 until [pageCount]. */
  fun createPage(index: Int, project: Project): OnboardingPage

  fun onFinishClick()

  /** One page, shown in Swing or in Compose. */
  interface OnboardingPage {
    val canNavigateForward: StateFlow<Boolean>

    fun createSwingPageComponent(): JComponent

    @Composable
    fun ComposePageContent(modifier: Modifier)

    fun onNavigateAway()
  }
}
