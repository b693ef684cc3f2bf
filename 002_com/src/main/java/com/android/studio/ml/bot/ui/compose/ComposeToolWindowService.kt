package com.android.studio.ml.bot.ui.compose

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.LoginPageProvider
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.NoLoginPageProvider
import com.android.studio.ml.bot.ui.NavDestination.Screen
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingServiceImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.launchIn

/**
 * A project-level service that manages the application's navigation state.
 *
 * This service is responsible for determining which top-level screen (e.g., Onboarding or
 * Timeline) should be displayed. It acts as the central coordinator for the Compose UI navigation
 * by tracking the [ActiveOnboardingProvider] and triggers the [OnboardingServiceImpl] to reset
 * itself whenever the Onboarding screen is navigated to.
 */
@Service(Service.Level.PROJECT)
class ComposeToolWindowService(
  defaultDispatcher: CoroutineDispatcher,
  private val activeOnboardingProvider: ActiveOnboardingProvider,
  private val metricsReporter: MetricsReporter,
  loginPageProvider: LoginPageProvider = NoLoginPageProvider,
  private val resetOnboarding: () -> Unit,
) : Disposable {
  /**
   * The platform creates project services through this constructor; the primary one takes every
   * dependency directly.
   */
  constructor(project: Project) : this(
    defaultDispatcher = Dispatchers.Default,
    activeOnboardingProvider = project.service(),
    metricsReporter = MetricsReporter.getInstance(),
    loginPageProvider = LoginPageProvider.getInstance(),
    resetOnboarding = { project.service<OnboardingServiceImpl>().reset() },
  )

  /**
   * SupervisorJob keeps a failed child from cancelling the scope, so only dispose() ends it.
   */
  private val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))
  private val logger = Logger.getInstance(this::class.java)

  /**
   * Ignore is exposed until shouldShowOnboarding emits its first value.
   */
  private val _currentScreen = MutableStateFlow<Screen>(Screen.Ignore)
  val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()

  init {
    // distinctUntilChanged makes navigateTo run only when the screen actually changes, so the
    // reset and its metric fire once per switch to Onboarding, not on every repeated true.
    // The login page, where there is one, comes before the onboarding.
    combine(loginPageProvider.isComplete, activeOnboardingProvider.shouldShowOnboarding) { loginComplete, shouldShowOnboarding ->
          if (loginComplete) computeNewScreenFrom(shouldShowOnboarding) else Screen.Login
        }
        .distinctUntilChanged()
        .onEach { newScreen ->
          navigateTo(newScreen)
        }
        .flowOn(defaultDispatcher)
        .launchIn(scope)
  }

  /**
   * Stops the collection; currentScreen keeps its last value afterwards.
   */
  override fun dispose() {
    scope.cancel("Disposing")
  }

  private fun computeNewScreenFrom(shouldShowOnboarding: Boolean): Screen {
    logger.trace("Computing new screen. shouldShowOnboarding: $shouldShowOnboarding")
    val onboardingOrTimeline = if (shouldShowOnboarding) Screen.Onboarding else Screen.Timeline
    logger.debug("The new destination screen is: ${onboardingOrTimeline.name}")
    return onboardingOrTimeline
  }

  private fun navigateTo(newScreen: Screen) {
    // On the first emission the previous screen logged is Ignore.
    logger.info("Destination screen changed. ${_currentScreen.value} -> $newScreen")
    // The reset is invoked before the new screen is published, so collectors switching to
    // Onboarding do not see the previous onboarding state.
    if (newScreen == Screen.Onboarding) {
      metricsReporter.logConfigurationEvent(ConfigurationEvent(isOnboardingReset = true))
      resetOnboarding()
    }
    _currentScreen.value = newScreen
  }
}
