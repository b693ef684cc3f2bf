/*
 * Supplies a LoginPageProvider that counts as already complete, so callers that check isComplete
 * first need not render its page.
 */
package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object NoLoginPageProvider : LoginPageProvider {
  override val isComplete: StateFlow<Boolean> = MutableStateFlow(true).asStateFlow()

  /**
   * Rendering throws UnsupportedOperationException instead of drawing anything.
   */
  @Composable
  override fun LoginPage(project: Project, modifier: Modifier): Unit =
      throw UnsupportedOperationException("NoLoginPageProvider should not be rendered")
}
