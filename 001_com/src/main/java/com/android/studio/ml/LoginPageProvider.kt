package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** The page where the user signs in before using the assistant. */
interface LoginPageProvider {
  /** Whether the user got past the login page. */
  val isComplete: StateFlow<Boolean>

  /** Whether this page shows before the onboarding; where not, signing in is part of the onboarding. */
  val isEnabled: Boolean get() = true

  @Composable
  fun LoginPage(project: Project, modifier: Modifier)

  companion object {
    /** The registered provider where one is registered and enabled, else [NoLoginPageProvider]. */
    fun getInstance(): LoginPageProvider =
      ApplicationManager.getApplication().getService(LoginPageProvider::class.java)?.takeIf { it.isEnabled } ?: NoLoginPageProvider
  }
}
