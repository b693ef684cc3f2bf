/*
 * Exercises sign-in through the registered authenticator, the Gemini login actions and the
 * one-account rule, the context-sharing and expiry notices, onboarding state and flags, with the
 * plug-in's descriptor loaded into a host over a Kotlin core project. Each test instance creates
 * its own disposable, project and Host. It collects every Notification posted on the application
 * bus into notices. tearDown clears the system properties the tests may set, then disposes
 * everything tied to disposable. Waits on authentication state go through awaitState, which limits
 * each wait to five seconds.
 */
package com.android.studio.ml

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.ContextSharingSettingNotifier
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl
import com.android.studio.ml.bot.ui.onboarding.NoOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.completion.LoginToStudioBotAction
import com.android.studio.ml.completion.LogoutAction
import com.android.studio.ml.geolock.GeolockChecker
import com.android.studio.ml.geolock.ModelBasedGeolockChecker
import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.Credential
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.intellij.mock.MockProject
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Container
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JButton
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Sign-in, the flags and the gates, with the plug-in's descriptor loaded by the host. */
class SignInTest {
  private val disposable = Disposer.newDisposable()
  /**
   * The Kotlin core environment creates the application and the project that the rest of the test
   * uses. The cast fails if its project is not a MockProject.
   */
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  /**
   * Loading plugin.xml registers the plug-in's services, extensions and actions, which the tests
   * then reach through the service, current and getInstance calls.
   */
  private val host = Host(project, LocalFileSystem.getInstance(), disposable).also { Plugin(it).load("META-INF/plugin.xml") }
  private val accounts = GoogleLoginService.getInstance()
  /**
   * Copy-on-write because notifications may be added on other threads while a test reads or polls
   * the list.
   */
  private val notices = CopyOnWriteArrayList<Notification>()
  /**
   * Lists every system property a test may set, so tearDown can clear them all and the next test
   * starts from the defaults.
   */
  private val properties = listOf("enable.settings.account.ui", "ide.support.screenreader", "studiobot.use.compose.toolwindow.ui", "studiobot.support.gias.dasher.accounts")

  init {
    // The subscription is tied to disposable, so it ends when tearDown disposes it.
    ApplicationManager.getApplication().messageBus.connect(disposable).subscribe(Notifications.TOPIC, Notifications { notices += it })
  }

  @AfterEach
  fun tearDown() {
    properties.forEach(System::clearProperty)
    Disposer.dispose(disposable)
  }

  /**
   * Suspends until the state flow holds a state that matches test, which may be the current one,
   * and returns that state. withTimeout throws after 5000 ms, so the test fails instead of
   * hanging.
   */
  private suspend fun Authenticator.awaitState(test: (AuthState) -> Boolean) = withTimeout(5000) { authenticationState.first(test) }

  /**
   * An action event with an empty data context, which is enough for update to fill in its
   * presentation.
   */
  private fun event() = AnActionEvent.createEvent(DataContext.EMPTY_CONTEXT, null, "test", ActionUiKind.NONE, null)

  @Test
  fun `the registered authenticator starts signed out, signs the local account in and follows its sign-out`() = runBlocking<Unit> {
    // The descriptor registers GoogleLoginAuthenticatorWrapper as the authenticator.
    val auth = Authenticator.current()
    assertTrue(auth is GoogleLoginAuthenticatorWrapper)
    // The geolock checker reads the authenticator when the descriptor creates it.
    assertTrue(GeolockChecker.current() is ModelBasedGeolockChecker)
    // No account is signed in at the start, so there is no token.
    auth.awaitState { it == AuthState.LoggedOut }
    assertNull(auth.oauthToken)
    // The wait returns the first state with hasAuthorized set, and its profile holds the local
    // account.
    auth.logIn()
    assertEquals("user@localhost", auth.awaitState { it.hasAuthorized }.requireProfileInfo().email)
    // The token must equal the access token of the active user's credential.
    assertEquals(accounts.activeUserFlow.value!!.credential.accessToken, auth.oauthToken)
    // Signing out through the login service, not the authenticator, must still bring the
    // authenticator back to LoggedOut.
    accounts.logOutSingleUser(accounts.activeUserFlow.value!!)
    auth.awaitState { it == AuthState.LoggedOut }
    assertNull(auth.oauthToken)
  }

  @Test
  fun `an account signed in without Gemini is logged in but not authorized until Gemini is asked, and the actions follow`() = runBlocking<Unit> {
    // tearDown clears this again.
    System.setProperty("enable.settings.account.ui", "true")
    // A second authenticator, separate from the registered one, that follows the same login
    // service.
    val auth = GoogleLoginAuthenticatorWrapper()
    val login = LoginToStudioBotAction(CoroutineScope(Dispatchers.Default))
    assertEquals("Sign In", event().also(login::update).presentation.text)
    // Logs in with no features, so the account is signed in but Gemini is not among its features.
    accounts.logIn(emptySet())
    // The actions read the registered authenticator, which follows the same accounts.
    Authenticator.current().awaitState { it is AuthState.LoggedIn }
    assertEquals("user@localhost", auth.awaitState { it is AuthState.LoggedIn }.requireProfileInfo().email)
    // Logged in without authorization means there is no token yet.
    assertFalse(auth.isAuthorized())
    assertNull(auth.oauthToken)
    assertEquals("Authorize Gemini", event().also(login::update).presentation.text)
    // Asking for Gemini through this wrapper should move both it and the registered authenticator
    // to Authorized.
    auth.logIn()
    Authenticator.current().awaitState { it is AuthState.Authorized }
    auth.awaitState { it is AuthState.Authorized }
    assertTrue(auth.oauthToken!!.startsWith("local-"))
    // Once the account is authorized, the sign-in action is hidden.
    assertFalse(event().also(login::update).presentation.isVisible)
    // The IDE keeps the accounts, so the status bar offers no sign-out.
    assertFalse(LogoutAction(CoroutineScope(Dispatchers.Default)).isEnabledAndVisible())
  }

  @Test
  fun `signing into Gemini signs the other Gemini accounts out and leaves the rest`() = runBlocking<Unit> {
    // The startup activity is run directly, since no project opening triggers it here.
    GeminiSingleLoginEnforcerActivity().execute(project)
    val gemini = LoginFeature.EP_NAME.findExtension(StudioBotLoginFeature::class.java)!!
    // Builds an entry keyed by email, with each given feature marked as logged in and a credential
    // holding the token "t".
    fun user(email: String, vararg features: LoginFeature) = email to CredentialedUser(email, null, null, Credential("t"), features.associateWith { true })
    // Replaces all accounts with one that has Gemini and one that has no features.
    accounts.allUsersFlow.value = mapOf(user("other@example.com", gemini), user("plain@example.com"))
    Authenticator.current().logIn()
    // Polls every 10 ms, for up to 5 s, until the first notice arrives, because the sign-out
    // notice can come after logIn returns.
    withTimeout(5000) { while (notices.isEmpty()) delay(10) }
    // Only the other Gemini account is removed; the account without features and the newly
    // signed-in local account both remain.
    assertEquals(setOf("plain@example.com", "user@localhost"), accounts.allUsersFlow.value.keys)
    assertEquals(listOf("Gemini works with one account at a time. Signed out of Gemini: other@example.com"), notices.map { it.content })
  }

  @Test
  fun `signed in at the last run and not onboarded, the tool window asks in the host window whether to share the project's code`() = runBlocking<Unit> {
    // Logs in with every registered login feature, Gemini included.
    accounts.logIn(LoginFeature.EP_NAME.extensionList.toSet())
    // The next start signs the account in again with its features.
    assertEquals(accounts.activeUserFlow.value!!.feature2LoginStateMap, GoogleLoginService().apply { restore() }.activeUserFlow.value!!.feature2LoginStateMap)
    Authenticator.current().awaitState { it.hasAuthorized }
    // AskPerProject, unfinished onboarding and an Unknown project choice are the conditions under
    // which the sharing notice is expected.
    service<StudioBotAppSettings>().apply { contextSharingMode = ContextSharingMode.AskPerProject; onboardingCompleted = false }
    val sharing = project.service<StudioBotProjectSettings>().apply { setProjectContextSharing(StudioBotProjectSettingsImpl.ProjectContextSharing.Unknown) }
    ContextSharingSettingNotifier.showNotificationIfNecessary(project)
    // A second, application-level notice, used to check that both notices show once each.
    Notifications.Bus.notify(Notification("Gemini", "For the whole IDE", NotificationType.INFORMATION))
    // An empty invokeAndWait returns only after the UI work already queued on the event thread has
    // run, so the notice panels exist before they are read.
    SwingUtilities.invokeAndWait {}
    // The project's notice and the application's show once each, with their actions.
    fun buttons(c: Container): List<JButton> = c.components.flatMap { if (it is JButton) listOf(it) else if (it is Container) buttons(it) else emptyList() }
    // The expected order is the project notice's close button, Yes, No and Configure..., then the
    // application notice's close button.
    assertEquals(listOf("×", "Yes", "No", "Configure...", "×"), buttons(host.notices).map { it.text })
    // Index 1 is Yes. It is clicked on the event thread, which should opt the project in and close
    // its notice, leaving one component.
    SwingUtilities.invokeAndWait { buttons(host.notices)[1].doClick() }
    assertEquals(StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn, sharing.getProjectContextSharing())
    assertEquals(1, host.notices.componentCount)
    accounts.logOutSingleUser(accounts.activeUserFlow.value!!)
    // A fresh service restored from storage must show that the sign-out was stored as well.
    assertFalse(GoogleLoginService().apply { restore() }.isLoggedIn)
  }

  @Test
  fun `the expiry notices are shown when called for and name the build`() {
    // Creating the service alone shows nothing. The empty invokeAndWait lets any queued notice
    // arrive before the check.
    val notifier = service<ExpirationNotifier>()
    SwingUtilities.invokeAndWait {}
    assertTrue(notices.isEmpty())
    notifier.showBuildDeprecated()
    notifier.showBuildUnsupported()
    SwingUtilities.invokeAndWait {}
    // Deprecated gives a warning and unsupported gives an error, both in the Gemini group, and the
    // text names the host's build.
    assertEquals(listOf(NotificationType.WARNING, NotificationType.ERROR), notices.map { it.type })
    assertEquals("This build (IDE-1.0) is no longer supported. Update to use Gemini.", notices.last().content)
    assertEquals(setOf("Gemini"), notices.map { it.groupId }.toSet())
  }

  @Test
  fun `the onboarding state follows the active model provider until disposed`() = runBlocking<Unit> {
    // Each call returns a distinct provider and state object, so identity checks can tell first
    // from second while all behaviour comes from NoOnboardingProvider.
    fun onboarding() = object : OnboardingProvider by NoOnboardingProvider {
      override val onboardingState = object : OnboardingState by NoOnboardingProvider.onboardingState {}
    }
    // A ModelProvider proxy that answers createOnboardingProvider with the given provider and
    // compares equals by identity; every other method answers null.
    fun model(onboarding: OnboardingProvider) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ModelProvider::class.java)) { p, m, a ->
      when (m.name) { "createOnboardingProvider" -> onboarding; "equals" -> p === a[0]; else -> null }
    } as ModelProvider
    val (first, second) = onboarding() to onboarding()
    val active = MutableStateFlow(model(first))
    // The implementation watches active on Dispatchers.Default, so the checks below wait on the
    // state flow with a timeout instead of reading it at once.
    val provider = ActiveOnboardingProviderImpl(project, active, Dispatchers.Default)
    withTimeout(5000) { provider.onboardingState.first { it === first.onboardingState } }
    active.value = model(second)
    withTimeout(5000) { provider.onboardingState.first { it === second.onboardingState } }
    assertSame(second, provider.onboardingProvider.value)
    // After dispose, the state falls back to NoOnboardingProvider's state.
    provider.dispose()
    assertSame(NoOnboardingProvider.onboardingState, provider.onboardingState.value)
  }

  @Test
  fun `the registered flags read the host's flags, and a screen reader turns the compose UI off`() {
    val flags = StudioBotFlags.getInstance()
    // The defaults with no properties set: the compose UI is off and Dasher support is Never.
    assertFalse(flags.isComposeToolWindowUiEnabled())
    assertEquals(StudioBotFlags.Companion.DasherAccountSupportMode.Never, flags.supportGiasDasherAccounts())
    System.setProperty("studiobot.use.compose.toolwindow.ui", "true")
    // The value AUTO should read as the Auto mode.
    System.setProperty("studiobot.support.gias.dasher.accounts", "AUTO")
    assertTrue(StudioBotFlags.isComposeToolWindowUiUsed)
    assertEquals(StudioBotFlags.Companion.DasherAccountSupportMode.Auto, flags.supportGiasDasherAccounts())
    // With a screen reader on, the compose UI is not used even though its flag is set.
    System.setProperty("ide.support.screenreader", "true")
    assertFalse(flags.isComposeToolWindowUiUsed())
  }
}
