/*
 * Draws a tool's Compose UI and takes its arguments and response string.
 */
package com.android.studio.ml.bot.agents.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

interface ToolUIController<Args> {
  @Composable
  fun Render(modifier: Modifier)
  suspend fun setUpCompletedUi(args: Args, response: String)
}
