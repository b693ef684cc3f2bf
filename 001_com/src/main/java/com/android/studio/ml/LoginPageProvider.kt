package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** The page where the user signs in before using the assistant. */
interface LoginPageProvider {
  /** Whether the user got past the login page. */
  val isComplete: StateFlow<Boolean>

  @Composable
  fun LoginPage(project: Project, modifier: Modifier)
}
