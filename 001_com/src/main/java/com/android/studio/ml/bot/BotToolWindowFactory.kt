/*
 * Builds the content of the chat tool window and keeps it in step with navigation.
 * createToolWindowContent decides once whether to use Compose and records that choice in the
 * flags. It creates a disposable owned by the project, with a coroutine scope that is cancelled
 * when the disposable goes. The Swing path hands both to BotToolWindowController and shows its
 * view. The Compose path follows the controller's screen through populateComposeToolWindowContent,
 * swapping between a timeline panel that has its own child scope and controller and a panel for
 * the other screens. Requests from BotToolWindowService add or select pinned session tabs, which
 * survive screen swaps because show removes only unpinned contents.
 */
package com.android.studio.ml.bot

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.LoginPageProvider
import com.android.studio.ml.bot.configuration.ContextSharingSettingNotifier
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.BotToolWindowController
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingPageScaffold
import com.android.studio.ml.bot.ui.compose.timeline.ChatTimeline
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineController
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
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
    ContextSharingSettingNotifier.showNotificationIfNecessary(project)
    val flags = StudioBotFlags.getInstance()
    // Compose is used only when both the Compose UI service and the tool window flag allow it.
    val compose = EnableComposeFlagService.getInstance().isComposeUiEnabled() && flags.isComposeToolWindowUiEnabled()
    flags.setComposeToolWindowUiUsed(compose)
    // Disposed together with the project. Everything created for this window is registered under
    // it.
    val disposable = Disposer.newDisposable("Sml.ToolWindow").also { Disposer.register(project, it) }
    // SupervisorJob keeps one failed child from cancelling the others. Work runs on
    // Dispatchers.Default unless moved.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("Sml.ToolWindow"))
    Disposer.register(disposable) { scope.cancel() }
    if (!compose) {
      val controller = BotToolWindowController(project, scope, disposable, service<StudioBotAppSettings>(), project.service<ActiveOnboardingProvider>())
      // The Swing path returns here, so pinned-session requests are only handled with Compose.
      return show(toolWindow, controller.view)
    }
    val controller = ComposeChatToolWindowController(project)
    // The timeline controller currently shown, or null while another screen is shown.
    var timeline: ComposeTimelineController? = null
    populateComposeToolWindowContent(toolWindow, ProjectProvider.wrap(project), controller, scope) { screen, window, projectProvider ->
      // The timeline gets a new controller each time it is shown; the one before ends with it.
      timeline?.let { Disposer.dispose(it) }
      timeline = null
      // The tab title is the new timeline's response mode name. For other screens it is null,
      // because timeline was reset just above.
      show(window, if (screen == NavDestination.Screen.Timeline) {
        // A child scope whose SupervisorJob has the window job as parent. Cancelling the window
        // cancels it, but cancelling it leaves the window scope running.
        val timelineScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
        val c = ComposeTimelineController(projectProvider.project, timelineScope).also { timeline = it }
        Disposer.register(c) { timelineScope.cancel() }
        // Also owned by the window disposable, so the controller is disposed with the window if it
        // has not been disposed earlier.
        Disposer.register(disposable, c)
        JewelComposePanel {
          ChatTimeline(c, GeminiApiStatusProvider.getInstance().currentDeprecationPolicy, Modifier.testTag(LayoutTags.timelineRoot))
        }
      } else JewelComposePanel { OtherScreens(controller, projectProvider.project) }, timeline?.responseMode?.name)
    }
    // flowOn moves the onEach above it onto the EDT, so tabs are changed there. Collection ends
    // when the window scope is cancelled.
    project.service<BotToolWindowService>().pinnedSessionRequests
      .onEach { title -> showPinnedSession(project, toolWindow, scope, title) }.flowOn(Dispatchers.EDT).launchIn(scope)
  }

  /** Selects the pinned session under [title], first adding it: a timeline of the agent runs. */
  private fun showPinnedSession(project: Project, toolWindow: ToolWindow, scope: CoroutineScope, title: String) {
    val contents = toolWindow.contentManager
    // An existing pinned tab with the same title is reused. Otherwise a new timeline in agent mode
    // is built with its own child scope.
    val session = contents.contents.firstOrNull { it.isPinned && it.displayName == title } ?: run {
      val sessionScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
      val c = ComposeTimelineController(project, sessionScope, ResponseMode.Agent, isPinnedSession = true)
      Disposer.register(c) { sessionScope.cancel() }
      // Owned by the project rather than the window disposable.
      Disposer.register(project, c)
      ContentFactory.getInstance().createContent(JewelComposePanel {
        ChatTimeline(c, GeminiApiStatusProvider.getInstance().currentDeprecationPolicy, Modifier.testTag(LayoutTags.timelineRoot))
      }, title, false).also { it.isPinned = true; contents.addContent(it) }
    }
    contents.selectedContent = session
    toolWindow.show()
  }

  /** Shows [component] in place of the screen before it, under [title]: the timeline's tab is named by its response mode, first, before the pinned sessions' tabs. */
  private fun show(toolWindow: ToolWindow, component: JComponent, title: String? = null) {
    val contents = toolWindow.contentManager
    // Contents are removed with dispose set to true. Pinned session tabs stay.
    contents.contents.filterNot { it.isPinned }.forEach { contents.removeContent(it, true) }
    // Inserted at index 0, so the screen's tab comes before every pinned tab.
    contents.selectedContent = ContentFactory.getInstance().createContent(component, title, false).also { contents.addContent(it, 0) }
  }
}

/** The screens other than the timeline, following the controller's current screen: the login page, the active provider's onboarding. */
@Composable
private fun OtherScreens(controller: ComposeChatToolWindowController, project: Project) {
  val screen by controller.currentScreen.collectAsState()
  val onboarding by project.service<ActiveOnboardingProvider>().onboardingProvider.collectAsState()
  if (screen == NavDestination.Screen.Login) {
    LoginPageProvider.getInstance().LoginPage(project, Modifier.fillMaxSize().testTag(LayoutTags.loginRoot))
  } else if (screen == NavDestination.Screen.Onboarding && onboarding is AiPluginOnboardingProvider) {
    // The other product's onboarding shows its own pages.
    (onboarding as AiPluginOnboardingProvider).Pages(project, Modifier.fillMaxSize().testTag(LayoutTags.onboardingRoot))
  } else if (screen == NavDestination.Screen.Onboarding) {
    val provider = onboarding
    // Kept for as long as the provider stays the same. A new provider gets new pages starting at
    // page 0.
    val pages = remember(provider) { ComposeOnboardingPages(provider, project) }
    // Each restart request goes back to the first page. The collection restarts when pages
    // changes.
    LaunchedEffect(pages) { provider.onboardingState.restartOnboarding.collect { pages.show(0) } }
    // When this screen leaves composition, the page on display is told it is being left.
    DisposableEffect(pages) { onDispose { pages.page.onNavigateAway() } }
    val canGoForward by pages.page.canNavigateForward.collectAsState()
    Box(Modifier.fillMaxSize().testTag(LayoutTags.onboardingRoot), contentAlignment = Alignment.Center) {
      // Back is enabled from the second page on.
      OnboardingPageScaffold(pages.index > 0, canGoForward, pages.isLastPage, pages::back, pages::next, Modifier.padding(16.dp)) {
        pages.page.ComposePageContent(Modifier)
      }
    }
  } else {
    // Any other screen value, including Timeline, shows a loading indicator.
    LoadingIndicator(Modifier.testTag(LayoutTags.loadingRoot))
  }
}

/**
 * The onboarding pages of [provider], one at a time, as the Swing controller shows them: leaving a page lets it keep its
 * choices, and Next on the last page finishes the onboarding.
 */
internal class ComposeOnboardingPages(private val provider: OnboardingProvider, private val project: Project) {
  var index by mutableIntStateOf(0)
    private set
  /**
   * The first page is created at construction. Later pages are created again on every move, not
   * cached.
   */
  var page by mutableStateOf(provider.createPage(0, project))
    private set
  /**
   * For a provider with 3 pages, the last index is 2.
   */
  val isLastPage get() = index == provider.pageCount - 1

  /**
   * The old page is told it is being left before the new one is made. The index is clamped, so
   * with 3 pages show(5) gives page 2 and show(-1) gives page 0.
   */
  fun show(index: Int) {
    page.onNavigateAway()
    this.index = index.coerceIn(0, provider.pageCount - 1)
    page = provider.createPage(this.index, project)
  }

  /**
   * On the first page this clamps to 0, so a new page 0 replaces the old one.
   */
  fun back() = show(index - 1)

  /**
   * On the last page the index does not change. The page is told it is being left, then the
   * provider finishes the onboarding.
   */
  fun next() {
    if (!isLastPage) return show(index + 1)
    page.onNavigateAway()
    provider.onFinishClick()
  }
}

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
  // Two screens count as the same when both or neither are Timeline. Login to Onboarding therefore
  // calls nothing, while Onboarding to Timeline does. The first value always gets through.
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
 * valueOf is case-sensitive, so "Agent" gives ResponseMode.Agent, while "agent" or an unknown name
 * gives null.
 */
internal fun String.enumValueOfResponseModeOrNull(): ResponseMode? =
  try {
    ResponseMode.valueOf(this)
  } catch (e: Exception) {
    null
  }
