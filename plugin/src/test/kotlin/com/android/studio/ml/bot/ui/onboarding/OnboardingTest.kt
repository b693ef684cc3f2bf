package com.android.studio.ml.bot.ui.onboarding

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.sml.host.aida.AidaServiceStandIn
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingPage
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingServiceImpl
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State
import com.android.studio.ml.geolock.GeolockChecker
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptImpl
import com.intellij.mock.MockProject
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The AIDA onboarding as a user goes through it in the Swing tool window, with the plug-in's descriptor loaded by the host. */
class OnboardingTest {
  /**
   * Parent of the project and host; JUnit Jupiter makes a new instance per test method by default,
   * so each test gets its own, disposed in tearDown.
   */
  private val disposable = Disposer.newDisposable()
  /**
   * Deletes the saved app and project settings from the config path's options folder before the
   * host loads, so values stored by an earlier run are not read back.
   */
  private val noSavedSettings = listOf("ai.settings.xml", "ai.project.settings.xml").map { java.nio.file.Files.deleteIfExists(java.nio.file.Path.of(com.intellij.openapi.application.PathManager.getConfigPath(), "options", it)) }
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  /**
   * Built from the endpoint address kept under the AidaEndpoint registry key; a test switches its
   * geolocked flag, and tearDown closes it.
   */
  private val service = AidaServiceStandIn(Registry.stringValue(AidaEndpoint.ADDRESS_KEY))
  private val host = Host(project, LocalFileSystem.getInstance(), disposable).also { Plugin(it).load("META-INF/plugin.xml") }
  private val settings = service<StudioBotAppSettings>()
  private val onboarding = project.service<ActiveOnboardingProvider>()
  private val scaffold = SwingOnboardingPageScaffold()
  /**
   * Takes the provider's current onboarding value; Dispatchers.Default and Dispatchers.EDT are
   * handed over as the controller's two dispatchers.
   */
  private val controller = SwingOnboardingController(onboarding.onboardingProvider.value, project, scaffold, Dispatchers.Default, Dispatchers.EDT)

  @AfterEach
  fun tearDown() {
    // The controller is told to leave on the event thread, before the service closes and the
    // disposable releases project and host.
    SwingUtilities.invokeAndWait { controller.onNavigateAway() }
    service.close()
    Disposer.dispose(disposable)
  }

  /**
   * Runs f directly when already on the event thread; otherwise invokeAndWait runs it there.
   * runCatching carries a thrown assertion back so it is rethrown unchanged on the test thread.
   */
  private fun <T> edt(f: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return f()
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(f) }
    return result!!.getOrThrow()
  }

  /**
   * Lazy depth-first walk that yields a component before its children, covering every nested
   * container.
   */
  private fun Component.all(): Sequence<Component> = sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())

  /**
   * single fails when no button or more than one matches. With the default test, find<JCheckBox>()
   * therefore requires exactly one checkbox on the page.
   */
  private inline fun <reified T : AbstractButton> find(crossinline test: (T) -> Boolean = { true }) =
    edt { scaffold.all().filterIsInstance<T>().single { test(it) } }

  private fun button(text: String) = find<AbstractButton> { it.text == text }

  /**
   * Evaluates test on the event thread every 20 ms; after 5 s withTimeout throws and the test
   * fails.
   */
  private suspend fun until(test: () -> Boolean) = withTimeout(5000) { while (!edt(test)) delay(20) }

  private fun click(b: AbstractButton) = edt { b.doClick() }

  /**
   * Reads the current value of the nested state flows; it is not run on the event thread.
   */
  private val state get() = onboarding.onboardingState.value.currentState.value

  private suspend fun signIn() {
    // doClick on a disabled button fires no action, so each click waits for the button to be
    // enabled first.
    until { button("Sign In").isEnabled }
    click(button("Sign In"))
  }

  /** Signs in, then goes to the terms page. */
  private suspend fun toTerms() {
    // The first Next leaves the sign-in page. The second waits for Back, which the blocked-region
    // test shows hidden on the sign-in page, and reaches the terms page, whose checkbox marks
    // arrival.
    signIn()
    until { button("Next").isEnabled }
    click(button("Next"))
    until { button("Back").isVisible && button("Next").isEnabled }
    click(button("Next"))
    until { scaffold.all().any { it is JCheckBox } }
  }

  @Test
  fun `signed out, the user signs in, reads the notice, accepts the terms and picks context sharing, and only then chats`() = runBlocking {
    // The descriptor's registrations must make the AIDA provider the active one before any page is
    // checked.
    assertTrue(ModelProvider.activeModelProvider() is AidaModelProvider)
    assertEquals(State.ONBOARDING, state)
    // Next stays disabled until the user has signed in.
    assertFalse(button("Next").isEnabled)
    toTerms()
    assertFalse(button("Next").isEnabled)
    // Ticking the terms checkbox is what enables Next on the terms page.
    click(find<JCheckBox>())
    until { button("Next").isEnabled }
    click(button("Next"))
    until { button("Finish").isVisible }
    // Finish stays disabled until a context-sharing choice is made, and the bot stays unavailable
    // until onboarding ends.
    assertFalse(button("Finish").isEnabled)
    assertFalse(StudioBot.getInstance().isAvailable)
    click(find { it.text == "Always share context" })
    until { button("Finish").isEnabled }
    click(button("Finish"))
    until { state == State.ONBOARDED }
    assertTrue(settings.isAcceptedCurrentTerms)
    assertEquals(ContextSharingMode.AlwaysShare, settings.contextSharingMode)
    assertTrue(service<ActiveModelProvider>().modelProvider.value.state is ModelProvider.State.Ready)
    assertTrue(StudioBot.getInstance().isAvailable)
    val prompt = PromptImpl(listOf(Prompt.UserMessage(listOf(Prompt.TextChunk("How do I sort a list?", emptyList())))))
    val answer = StudioBot.getInstance().model(project).generateContent(prompt).toList()
    assertEquals("How do I sort a list?", (answer.first() as Content.TextContent).text)
  }

  @Test
  fun `in a blocked region the user stays on the sign-in page, also one who finished the onboarding before`() = runBlocking {
    service.geolocked = true
    settings.onboardingCompleted = true
    signIn()
    until { GeolockChecker.current().geolockState.value == GeolockChecker.GeolockState.Blocked }
    // Waits 300 ms after the blocked state so any page change it might cause has time to show
    // before the asserts check that none did.
    delay(300)
    assertFalse(button("Next").isEnabled)
    assertFalse(button("Back").isVisible)
    assertEquals(State.ONBOARDING, state)
  }

  @Test
  fun `terms not accepted stop the user at the terms page, also after going back`() = runBlocking {
    toTerms()
    assertFalse(button("Next").isEnabled)
    click(button("Back"))
    // Back leaves the terms page: the checkbox is gone and Next on the notice page is enabled
    // again.
    until { scaffold.all().none { it is JCheckBox } && button("Next").isEnabled }
    click(button("Next"))
    until { scaffold.all().any { it is JCheckBox } }
    // The checkbox comes back unticked, so Next stays disabled and the terms remain unaccepted.
    assertFalse(find<JCheckBox>().isSelected)
    assertFalse(button("Next").isEnabled)
    assertFalse(settings.isAcceptedCurrentTerms)
  }

  @Test
  fun `in the Compose pages the user signs in, reads the notice and the terms, and the context sharing picked shows before Finish`() = runBlocking {
    // Own scope for the page service; SupervisorJob keeps one failed child from cancelling the
    // rest, and the scope is cancelled at the end.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val pages = OnboardingServiceImpl(project, scope)
    // first suspends until a value equals the target; a StateFlow yields its current value first,
    // so a state already reached returns at once.
    suspend fun <T> StateFlow<T>.reaches(value: T) = withTimeout(5000) { first { it == value } }
    // Waits for the signed-out state before authenticating, so the sign-in starts from there.
    withTimeout(5000) { pages.authState.first { !it.hasAuthorized } }
    pages.performAuthentication()
    withTimeout(5000) { pages.authState.first { it.hasAuthorized } }
    // Each nextPage must land on the listed page, in this order: notice, terms, then context
    // sharing.
    for (page in listOf(ComposeOnboardingPage.PrivacyNotice, ComposeOnboardingPage.TermsAcceptance, ComposeOnboardingPage.ContextSharing)) {
      pages.nextPage()
      pages.currentPage.reaches(page)
    }
    pages.setContextSharingMode(ContextSharingMode.AskPerProject)
    pages.contextSharingMode.reaches(ContextSharingMode.AskPerProject)
    pages.setProjectContextSharingState(ProjectContextSharing.OptedIn)
    pages.projectContextSharingState.reaches(ProjectContextSharing.OptedIn)
    // Choosing the sharing mode does not finish onboarding; only the next nextPage moves the state
    // to ONBOARDED.
    assertEquals(State.ONBOARDING, state)
    pages.nextPage()
    until { state == State.ONBOARDED }
    Disposer.dispose(pages)
    scope.cancel()
  }
}
