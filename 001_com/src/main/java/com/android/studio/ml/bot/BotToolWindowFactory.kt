package com.android.studio.ml.bot

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.BotToolWindowController
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingRoot
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingServiceImpl
import com.android.studio.ml.bot.ui.compose.timeline.ChatTimeline
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineController
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.google.tools.intellij.aiplugin.flag.EnableComposeFlagService
import com.google.tools.intellij.aiplugin.onboarding.AiPluginOnboardingProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.JewelComposePanel
import kotlin.coroutines.CoroutineContext

/**
 * Builds the chat tool window ("StudioBot"): the Compose screens where the plug-in and the flags
 * enable the Compose UI, else the Swing screens. The flags keep which of the two is used.
 */
class BotToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val flags = StudioBotFlags.getInstance()
    val compose = EnableComposeFlagService.getInstance().isComposeUiEnabled() && flags.isComposeToolWindowUiEnabled()
    flags.setComposeToolWindowUiUsed(compose)
    val disposable = Disposer.newDisposable("Sml.ToolWindow").also { Disposer.register(project, it) }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("Sml.ToolWindow"))
    Disposer.register(disposable) { scope.cancel() }
    if (!compose) {
      val controller = BotToolWindowController(project, scope, disposable, service<StudioBotAppSettings>(), project.service<ActiveOnboardingProvider>())
      return show(toolWindow, controller.view)
    }
    val controller = ComposeChatToolWindowController(project)
    var timeline: ComposeTimelineController? = null
    populateComposeToolWindowContent(toolWindow, ProjectProvider.wrap(project), controller, scope) { screen, window, projectProvider ->
      // The timeline gets a new controller each time it is shown; the one before ends with it.
      timeline?.let { Disposer.dispose(it) }
      timeline = null
      show(window, if (screen == NavDestination.Screen.Timeline) {
        val timelineScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
        val c = ComposeTimelineController(projectProvider.project, timelineScope).also { timeline = it }
        Disposer.register(c) { timelineScope.cancel() }
        JewelComposePanel {
          ChatTimeline(c, GeminiApiStatusProvider.getInstance().currentDeprecationPolicy, Modifier.testTag(LayoutTags.timelineRoot))
        }
      } else JewelComposePanel { OtherScreens(controller, projectProvider.project) })
    }
  }

  private fun show(toolWindow: ToolWindow, component: JComponent) {
    toolWindow.contentManager.removeAllContents(true)
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(component, null, false))
  }
}

/** The screens other than the timeline, following the controller's current screen. */
@Composable
private fun OtherScreens(controller: ComposeChatToolWindowController, project: Project) {
  val screen by controller.currentScreen.collectAsState()
  val onboarding by project.service<ActiveOnboardingProvider>().onboardingProvider.collectAsState()
  if (screen == NavDestination.Screen.Onboarding && onboarding is AiPluginOnboardingProvider) {
    // The other product's onboarding shows its own pages.
    (onboarding as AiPluginOnboardingProvider).Pages(project, Modifier.fillMaxSize().testTag(LayoutTags.onboardingRoot))
  } else if (screen == NavDestination.Screen.Onboarding) {
    OnboardingRoot(project.service<OnboardingServiceImpl>(), ApplicationNameProvider.getInstance(), Modifier.fillMaxSize().testTag(LayoutTags.onboardingRoot))
  } else {
    LoadingIndicator(Modifier.testTag(LayoutTags.loadingRoot))
  }
}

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
