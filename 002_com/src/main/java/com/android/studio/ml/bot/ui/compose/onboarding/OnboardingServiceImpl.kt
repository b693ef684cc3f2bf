/*
 * Drives a four-page onboarding wizard for one project: authentication, privacy notice, terms
 * acceptance and context sharing. The page position and navigation flags live in private
 * MutableStateFlows that are exposed read-only, and every page move goes through goToPage, which
 * clamps the index and then updates the page and all flags together. The context-sharing flows
 * mirror app and project settings through a listener on the settings notification service, and the
 * setters write settings and notify rather than touching those flows. Losing authorization or a
 * Blocked geolock state sends the wizard back to page 0, and moving past the last page marks
 * onboarding completed instead of changing page.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.geolock.GeolockChecker
import com.android.studio.ml.geolock.GeolockChecker.GeolockState
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
class OnboardingServiceImpl(
  private val scope: CoroutineScope,
  private val authenticator: Authenticator,
  onboardingStateFlow: StateFlow<OnboardingState>,
  private val settingsNotificationService: StudioBotSettingsNotificationService,
  private val appSettings: StudioBotAppSettings,
  private val projectSettings: StudioBotProjectSettings,
  private val geolockChecker: GeolockChecker,
  private val edtDispatcher: CoroutineDispatcher,
  private val defaultDispatcher: CoroutineDispatcher,
) : OnboardingService, Disposable {

  /**
   * Resolves each collaborator from application or project services; here edtDispatcher is
   * Dispatchers.Main and flow processing runs on Dispatchers.Default.
   */
  constructor(
    project: Project,
    scope: CoroutineScope,
  ) : this(
    scope,
    Authenticator.current(),
    project.service<ActiveOnboardingProvider>().onboardingState,
    StudioBotSettingsNotificationService.getInstance(),
    service<StudioBotAppSettings>(),
    project.service<StudioBotProjectSettings>(),
    GeolockChecker.current(),
    Dispatchers.Main,
    Dispatchers.Default,
  )

  /**
   * Kept as a field so that nextPage reads the flow's current OnboardingState at call time.
   */
  private val onboardingStateFlow = onboardingStateFlow
  private val logger = Logger.getInstance(OnboardingServiceImpl::class.java)

  // Private Data Model
  private val pages: List<ComposeOnboardingPage> =
    listOf(
      ComposeOnboardingPage.Authentication,
      ComposeOnboardingPage.PrivacyNotice,
      ComposeOnboardingPage.TermsAcceptance,
      ComposeOnboardingPage.ContextSharing,
    )

  // Public Data Model
  @VisibleForTesting
  override val pagesCount: Int = pages.size

  /**
   * Zero-based index into pages; only goToPage writes it, together with the page and the flags, so
   * they stay consistent.
   */
  private val _currentPageIndex = MutableStateFlow(0)
  override val currentPageIndex: StateFlow<Int> = _currentPageIndex.asStateFlow()

  private val _currentPage = MutableStateFlow(pages.first())
  override val currentPage: StateFlow<ComposeOnboardingPage> = _currentPage.asStateFlow()

  private val _hasNextPage = MutableStateFlow(false)
  override val hasNextPage: StateFlow<Boolean> = _hasNextPage.asStateFlow()

  private val _hasPreviousPage = MutableStateFlow(false)
  override val hasPreviousPage: StateFlow<Boolean> = _hasPreviousPage.asStateFlow()

  private val _isLastPage = MutableStateFlow(false)
  override val isLastPage: StateFlow<Boolean> = _isLastPage.asStateFlow()

  /**
   * Holds Unknown until the settings listener first runs, because init never reads the settings
   * directly.
   */
  private val _contextSharingMode = MutableStateFlow(ContextSharingMode.Unknown)
  override val contextSharingMode = _contextSharingMode.asStateFlow()

  private val _contextSharingProjectOptedIn =
    MutableStateFlow(ProjectContextSharing.Unknown)
  override val projectContextSharingState: StateFlow<ProjectContextSharing> =
    _contextSharingProjectOptedIn.asStateFlow()

  override val authState: StateFlow<AuthState>
    get() = authenticator.authenticationState

  override val geolockState: StateFlow<GeolockState>
    get() = geolockChecker.geolockState

  /**
   * Invoked on every settings-updated notice; it copies the current app mode and project choice
   * into the mirrored flows.
   */
  private val settingsListener = {
    _contextSharingMode.value = appSettings.contextSharingMode
    _contextSharingProjectOptedIn.value = projectSettings.getProjectContextSharing()
  }

  init {
    // reset is launched on the EDT dispatcher, so until it runs the field initializers provide the
    // page-0 state.
    reset()

    // If required immutable state has changed, reset the onboarding.
    // e.g. If authorization is revoked or geolocation becomes restricted.
    authenticator.authenticationState
      .combine(geolockChecker.geolockState) { authState, geolockState ->
        if (
          !authState.hasAuthorized || geolockState == GeolockState.Blocked
        ) {
          // combine emits once both flows have a value and again on each later change, so a start
          // without authorization also resets; the flow is collected in scope on the default
          // dispatcher.
          logger.info("Auth state and/or geolock state changes require onboarding restart")
          reset()
        }
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // Passes this as the parent disposable; dispose also removes the listener explicitly.
    settingsNotificationService.addListener(this, settingsListener)
  }

  override fun reset() {
    scope.launch(edtDispatcher) { goToPage(0) }
  }

  override fun performAuthentication() {
    scope.launch {
      // Requests the AIDA scopes plus the extra login scope from the companion; the result reaches
      // the UI through authState, not through this call.
      authenticator.logIn(AidaEndpoint.AIDA_SCOPES + GMAIL_LOGIN_SCOPE)
    }
  }

  /**
   * This write does not update _contextSharingMode directly; that happens through
   * settingsListener, which the notice of the updated settings calls.
   */
  override fun setContextSharingMode(mode: ContextSharingMode) {
    scope.launch { appSettings.contextSharingMode = mode; settingsNotificationService.notifySettingsUpdated() }
  }

  override fun setProjectContextSharingState(newState: ProjectContextSharing) {
    // Follows the same write-then-notify order as setContextSharingMode, so
    // projectContextSharingState changes only through the listener.
    scope.launch { projectSettings.setProjectContextSharing(newState); settingsNotificationService.notifySettingsUpdated() }
  }

  override fun nextPage() {
    // With four pages, index 3 marks onboarding completed and leaves the page unchanged, while
    // index 2 launches a move to page 3.
    if (_currentPageIndex.value == pagesCount - 1) {
      logger.info("User moved past the last page, setting onboarding completed")
      onboardingStateFlow.value.setUserHasCompletedOnboarding()
    } else {
      scope.launch(edtDispatcher) { goToPage(_currentPageIndex.value + 1) }
    }
  }

  override fun previousPage() {
    goToPage(_currentPageIndex.value - 1)
  }

  // Internal Functions
  @RequiresEdt
  private fun goToPage(newPage: Int) {
    var newPage = newPage
    // Clamping keeps pages[pageNumber] in range: with four pages, -1 becomes 0 and 5 becomes 3.
    if (newPage < 0) {
      logger.warn("Trying to go to a negative onboarding page: $newPage, forcing to 0")
      newPage = 0
    } else if (newPage >= pagesCount) {
      logger.warn(
        "Trying to go past the last onboarding page: $newPage, forcing to ${pagesCount - 1}"
      )
      newPage = pagesCount - 1
    }
    val pageNumber = newPage
    logger.info("Onboarding moving to page $pageNumber from page ${_currentPageIndex.value}")
    _currentPageIndex.value = pageNumber
    _currentPage.value = pages[pageNumber]
    _hasNextPage.value = pageNumber <= pagesCount
    _hasPreviousPage.value = pageNumber > 0
    // True only at index 3 with four pages, which is where nextPage switches to completing
    // onboarding.
    _isLastPage.value = pageNumber == pagesCount - 1
  }

  override fun dispose() {
    // Unregisters the same lambda instance that init added.
    settingsNotificationService.removeListener(settingsListener)
  }

  companion object {
    private const val GMAIL_LOGIN_SCOPE = "https://www.googleapis.com/auth/userinfo#email"
  }
}
