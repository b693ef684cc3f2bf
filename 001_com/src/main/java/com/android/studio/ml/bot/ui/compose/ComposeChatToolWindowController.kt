package com.android.studio.ml.bot.ui.compose

import com.android.studio.ml.bot.ui.NavDestination
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** The screen the chat tool window's Compose content shows, onboarding or the timeline, as [ComposeToolWindowService] navigates. */
class ComposeChatToolWindowController(project: Project) {
  val currentScreen: StateFlow<NavDestination.Screen> = project.service<ComposeToolWindowService>().currentScreen
}
