package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.wm.ToolWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.jetbrains.annotations.VisibleForTesting
import kotlin.coroutines.CoroutineContext

/**
 * flowOn affects only the operators before it, so onUpdateToolWindowContent runs on edtDispatcher.
 * Tests can pass another dispatcher.
 */
@VisibleForTesting
fun populateComposeToolWindowContent(
  toolWindow: ToolWindow,
  projectProvider: ProjectProvider,
  toolWindowController: ComposeChatToolWindowController,
  scope: CoroutineScope,
  edtDispatcher: CoroutineContext = Dispatchers.EDT,
  onUpdateToolWindowContent: (
    screen: NavDestination.Screen,
    toolWindow: ToolWindow,
    projectProvider: ProjectProvider
  ) -> Unit,
) {
  // For example, Timeline→Settings→History→Timeline calls onUpdateToolWindowContent for the first
  // screen, Settings and Timeline, but not History.
  toolWindowController.currentScreen
    // Only react when switching between the timeline and any other screen.
    .distinctUntilChanged { old, new ->
      (old == NavDestination.Screen.Timeline) == (new == NavDestination.Screen.Timeline)
    }
    .onEach { screen ->
      onUpdateToolWindowContent(screen, toolWindow, projectProvider)
    }
    .flowOn(edtDispatcher)
    .launchIn(scope)
}

/**
 * Returns null for any string that is not an exact, case-sensitive ResponseMode constant name.
 */
internal fun String.enumValueOfResponseModeOrNull(): ResponseMode? =
  try {
    ResponseMode.valueOf(this)
  } catch (e: Exception) {
    null
  }
