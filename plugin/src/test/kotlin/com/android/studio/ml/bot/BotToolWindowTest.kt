/*
 * Checks that the chat tool window swaps its screens as the onboarding state changes, in both its
 * Swing and its Compose forms. Every screen change is driven through `state`, the one flow behind
 * the fake onboarding state, which the tests assign directly or reach through the fake page's
 * finish handler. The setup builds a mock project, loads the plug-in descriptor into a `Host`,
 * registers the fake model provider first and names it active in the registry. The Swing and
 * Compose-tab checks poll the shown components on the event thread until a condition holds or ten
 * seconds pass. Tear-down overwrites the registry key before disposing everything the setup
 * registered.
 */
package com.android.studio.ml.bot

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.sml.host.onEdt
import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.StudioBotToolWindowView
import com.android.studio.ml.bot.ui.compose.ComposeToolWindowService
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State.INITIALIZING
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State.ONBOARDED
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State.ONBOARDING
import com.android.studio.ml.bot.ui.timeline.TimelinePanel
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.intellij.mock.MockProject
import com.intellij.openapi.extensions.LoadingOrder
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JLabel
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The chat tool window with the plug-in's descriptor loaded by the host and a model provider whose onboarding the test leads. */
class BotToolWindowTest {
  /**
   * Shared by the fake onboarding state as its `currentState`, so assigning `state.value` in a
   * test and calling the state's setters both move the same flow the tool window observes.
   */
  private val state = MutableStateFlow(INITIALIZING)
  /**
   * The only onboarding page's Swing component; the Swing test finds it among the shown components
   * by identity.
   */
  private val page = JLabel("Terms page")
  /**
   * One-page onboarding whose finish handler sets the state to ONBOARDED, so clicking Finish on
   * its single page ends onboarding.
   */
  private val onboarding = object : OnboardingProvider {
    override val onboardingState = object : OnboardingState {
      override val currentState = state
      override val restartOnboarding = MutableSharedFlow<Unit>()
      override fun setUserHasCompletedOnboarding() { state.value = ONBOARDED }
      override fun setUserHasNotCompletedOnboarding() { state.value = ONBOARDING }
      override fun clearOnboardingRelatedSettings(project: Project) {}
    }
    // With one page, the first page is also the last, so its button is Finish rather than a
    // forward step.
    override val pageCount = 1
    override fun createPage(index: Int, project: Project) = object : OnboardingProvider.OnboardingPage {
      override val canNavigateForward = MutableStateFlow(true)
      override fun createSwingPageComponent() = page
      @Composable override fun ComposePageContent(modifier: Modifier) {}
      override fun onNavigateAway() {}
    }
    override fun onFinishClick() = onboardingState.setUserHasCompletedOnboarding()
  }
  /**
   * A ready provider over a model that answers every prompt with an empty flow; its only change is
   * handing the tool window the fake onboarding above.
   */
  private val provider = object : ReadyProvider(object : Model {
    override fun config() = ModelConfig(emptySet(), 1000, 1000, false)
    override fun generateContent(prompt: com.android.tools.idea.studiobot.prompts.Prompt, config: com.android.tools.idea.studiobot.GenerationConfig) =
      emptyFlow<com.android.tools.idea.studiobot.Content>()
  }) {
    override fun createOnboardingProvider(project: Project) = onboarding
  }
  /**
   * Owns the Kotlin environment, the host and the provider's extension registration; disposing it
   * in tear-down releases all three.
   */
  private val disposable = Disposer.newDisposable()
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  private val host: Host

  init {
    // Points the platform's system path at a fresh temporary directory before the host is built,
    // so anything written there stays out of shared locations.
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    // Loading the plug-in descriptor registers the plug-in's services and extensions into this
    // host, including the tool window factory under test.
    host = Host(project, LocalFileSystem.getInstance(), disposable).also { Plugin(it).load("META-INF/plugin.xml") }
    // The first provider is the default one, which the active provider follows.
    ModelProvider.EP_NAME.point.registerExtension(provider, LoadingOrder.FIRST, disposable)
    // Marks the fake provider as the active one by its id, so the tool window uses its onboarding.
    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue(provider.id)
  }

  @AfterEach
  fun tearDown() {
    // Overwrites the provider id set in `init` before disposing removes the provider the id named.
    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("")
    Disposer.dispose(disposable)
  }

  /**
   * Depth-first, parent-before-children list of a component and all its descendants; a panel
   * holding a label and a button gives [panel, label, button].
   */
  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  /**
   * Re-evaluates `condition` on the event thread, where Swing components must be read, every 20
   * ms; once ten seconds have passed without it holding, the assertion fails with "timed out".
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!onEdt(condition)) {
      assertTrue(System.currentTimeMillis() < end, "timed out")
      Thread.sleep(20)
    }
  }

  @Test
  fun `the factory's Swing screens follow the onboarding state, and the timeline shows only once onboarded`() {
    val window = host.Window("StudioBot")
    BotToolWindowFactory().createToolWindowContent(project, window)
    // The factory adds exactly one content, whose component is the Swing view; `single()` fails if
    // it adds none or more.
    val view = window.contentManager.contents.single().component as StudioBotToolWindowView
    // Re-reads `view.content` on each call because screen changes replace it; a null content gives
    // an empty list.
    val shown = { view.content?.tree().orEmpty() }
    // While the state is still INITIALIZING, the view shows the timeline loading label.
    waitFor { shown().any { (it as? JLabel)?.text == SmlBundle.message("sml.studiobot.timeline.loading.text") } }

    // Moving to ONBOARDING puts the fake page on screen and keeps the timeline off it.
    state.value = ONBOARDING
    waitFor { page in shown() }
    assertTrue(shown().none { it is TimelinePanel })

    // Finds the single Finish button and clicks it on the event thread; the page's finish handler
    // sets ONBOARDED, which brings up the timeline.
    onEdt { shown().filterIsInstance<AbstractButton>().single { it.text == SmlBundle.message("sml.studiobot.onboarding.button.finish") }.doClick() }
    waitFor { shown().any { it is TimelinePanel } }

    // Going back to ONBOARDING after being onboarded shows the page again and removes the
    // timeline.
    state.value = ONBOARDING
    waitFor { page in shown() && shown().none { it is TimelinePanel } }
  }

  @Test
  fun `the Compose tool window's screen changes replace the screen's tab first and keep the pinned sessions' tabs`() {
    // Starts onboarded, so the first tab created is a timeline tab named after a response mode.
    state.value = ONBOARDED
    // Selects the Compose tool window UI; `finally` clears it, so a failure here cannot switch the
    // other tests to Compose.
    System.setProperty("studiobot.use.compose.toolwindow.ui", "true")
    try {
      val window = host.Window("StudioBot")
      BotToolWindowFactory().createToolWindowContent(project, window)
      (project.getService(BotToolWindowService::class.java) as BotToolWindowServiceImpl).pinnedSessionRequests.tryEmit("Generating preview")
      val tabs = { window.contentManager.contents.map { it.displayName } }
      // Waits for exactly two tabs: the screen's tab, named by one of the response modes, then the
      // pinned session's tab.
      waitFor { tabs().size == 2 && tabs()[0] in ResponseMode.entries.map { it.name } && tabs()[1] == "Generating preview" }
      state.value = ONBOARDING
      // Onboarding replaces only the first tab, whose display name becomes null, while the pinned
      // tab stays second and selection stays on the first tab.
      waitFor { tabs() == listOf(null, "Generating preview") }
      assertSame(window.contentManager.contents.first(), window.contentManager.selectedContent)
    } finally {
      System.clearProperty("studiobot.use.compose.toolwindow.ui")
    }
  }

  @Test
  fun `the Compose screens show the onboarding, reset each time, until its provider's last page is finished`() = runBlocking<Unit> {
    // Counts calls to the reset callback given to the service.
    val resets = AtomicInteger()
    // Exposes the fake onboarding provider and its state as fixed flows, so the service always
    // sees the same provider.
    val active = object : ActiveOnboardingProvider {
      override val onboardingProvider = MutableStateFlow<OnboardingProvider>(onboarding)
      override val onboardingState = MutableStateFlow(onboarding.onboardingState)
      override fun dispose() {}
    }
    val service = ComposeToolWindowService(Dispatchers.Default, active, provider.metricsReporter()) { resets.incrementAndGet() }
    // Suspends until the service's current screen equals `screen`, and fails if that takes more
    // than five seconds.
    suspend fun shows(screen: NavDestination.Screen) = withTimeout(5000) { service.currentScreen.first { it == screen } }
    shows(NavDestination.Screen.Onboarding)
    // With one page, advancing past the first page finishes onboarding, which the Timeline check
    // below confirms.
    ComposeOnboardingPages(active.onboardingProvider.value, project).next()
    shows(NavDestination.Screen.Timeline)
    state.value = ONBOARDING
    shows(NavDestination.Screen.Onboarding)
    // One reset for each time the onboarding screen was shown: at start and after returning to
    // ONBOARDING.
    assertEquals(2, resets.get())
    service.dispose()
  }
}
