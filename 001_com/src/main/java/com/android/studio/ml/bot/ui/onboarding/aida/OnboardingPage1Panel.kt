/*
 * Builds the sign-in step of onboarding: a logo above a box holding an intro text, an account or
 * authorization requirement line, a login/authorize control and a hidden region-block error,
 * followed by a notice banner. Two flows drive the view. Geolock updates toggle the error banner,
 * and each auth state update rewrites the requirement text and, inside AuthPanel, the button and
 * the authorized label. Every collector runs in one coroutine scope that dispose() cancels, so the
 * panel must be disposed to stop them.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.BannerPanel
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.bot.ui.onboarding.OnboardingBoxBorder
import com.android.studio.ml.geolock.GeolockChecker.GeolockState
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.onClickAction
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.ScalableIcon
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import icons.SmlIcons
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * First page of the onboarding flow. Asks the user to sign in and authorize.
 */
internal class OnboardingPage1Panel(
  authenticationState: StateFlow<AuthState>,
  geolockState: Flow<GeolockState>,
  applicationNameProvider: ApplicationNameProvider,
  onAuthenticate: () -> Unit,
) : JPanel(), Disposable {

  /**
   * Kotlin initializes properties top to bottom, so this scope must be declared before authPanel,
   * which receives it. The SupervisorJob keeps a failure in one collector from cancelling the
   * others.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineName(javaClass.simpleName))

  private val logo = JBLabel(SmlIcons.BotAvatarLarge).apply { alignmentX = CENTER_ALIGNMENT }
  private val introLabel = ResponsiveJBLabel(textBlock = {
    isCopyable = true
    allowAutoWrapping = true

    setTextWithLinks(SmlBundle.message(
      "sml.studiobot.onboarding.step1.introBlurb.html",
      applicationNameProvider.applicationName
    ))
  })
  private val authRequiredLabel = JBLabel(SmlBundle.message("sml.studiobot.onboarding.step1.accountRequirement.html"))
  private val geolockNoticeBanner = BannerPanel.createErrorVariant(
    disposable = this,
    text = SmlBundle.message(
      "sml.studiobot.onboarding.step1.auth.geoLocked.label.html",
      applicationNameProvider.applicationName,
    )
  ).apply {
    isVisible = false
  }
  /**
   * Shares the outer scope, so dispose() also stops this panel's collector.
   */
  private val authPanel = AuthPanel(authenticationState, scope, onAuthenticate)

  private val mainBox = JPanel().apply {
    layout = VerticalListLayout(10, this, false)
    border = OnboardingBoxBorder()
    add(introLabel)
    add(authRequiredLabel)
    add(authPanel)
    add(geolockNoticeBanner)
  }

  /**
   * Passing this as the disposable ties the banner's lifetime to this panel's disposal.
   */
  private val disclaimerPanel = BannerPanel.createNoticeVariant(
      disposable = this,
      text = SmlBundle.message("sml.studiobot.onboarding.step1.disclaimer.html", ApplicationInfo.getInstance().versionName),
      icon = AllIcons.Actions.QuickfixOffBulb as ScalableIcon,
  ).apply {
    alignmentX = CENTER_ALIGNMENT
    setPaddingInsets(JBInsets.create(12, 12))
  }

  private val rootContainer = JPanel().apply {
    layout = VerticalListLayout(10, this, false)
    add(mainBox)
    add(disclaimerPanel)
  }

  /**
   * flowOn only affects the stages above it, so each onEach handler runs on the EDT while
   * collection starts from the Default-dispatched scope.
   */
  init {
    border = JBUI.Borders.emptyTop(72)
    layout = VerticalListLayout(20, this, false)

    add(logo)
    add(rootContainer)

    geolockState
      .onEach(::onGeolockStateChange)
      .flowOn(Dispatchers.EDT)
      .launchIn(scope)

    // A StateFlow emits its current value to a new collector, so the requirement label is set once
    // collection starts, without an explicit first call.
    authenticationState
      .onEach(::onAuthStateChanged)
      .flowOn(Dispatchers.EDT)
      .launchIn(scope)
  }

  /**
   * The banner is shown only for Blocked; every other geolock state hides it again.
   */
  internal fun onGeolockStateChange(newState: GeolockState) {
    geolockNoticeBanner.isVisible = newState == GeolockState.Blocked
  }

  /**
   * Only LoggedOut keeps the account requirement text; any other state, including after
   * authorization, shows the authorization requirement text.
   */
  internal fun onAuthStateChanged(newState: AuthState) {
    authRequiredLabel.text = when (newState) {
      AuthState.LoggedOut -> SmlBundle.message("sml.studiobot.onboarding.step1.accountRequirement.html")
      else -> SmlBundle.message("sml.studiobot.onboarding.step1.authRequirement.html")
    }
  }

  /**
   * Cancelling the scope ends all three collectors, both here and in AuthPanel.
   */
  override fun dispose() {
    scope.cancel()
  }

  /**
   * The contents of the sign-in prompt box: a login/authorize button and a label
   * shown once the user has authorized.
   */
  private class AuthPanel(
    private val authenticationState: StateFlow<AuthState>,
    scope: CoroutineScope,
    onAuthenticate: () -> Unit,
  ) : BorderLayoutPanel(12, 0) {

    /**
     * Starts with the login caption; onAuthStateChanged switches it to the authorize caption once
     * the user has logged in.
     */
    private val authButton = JButton(SmlBundle.message("sml.studiobot.onboarding.step1.auth.cta.login")).apply {
      onClickAction(onAuthenticate)
      isOpaque = false
    }

    private val authorizedLabel = JBLabel(
      SmlBundle.message("sml.studiobot.onboarding.step1.auth.authorized"),
      SmlIcons.Success,
      SwingConstants.LEFT
    ).apply {
      isVisible = false
      iconTextGap = JBUIScale.scale(6)
    }

    init {
      isOpaque = false

      addToLeft(authButton)
      addToCenter(authorizedLabel)

      // The same EDT-confined collection pattern as the outer panel.
      authenticationState
        .onEach(::onAuthStateChanged)
        .flowOn(Dispatchers.EDT)
        .launchIn(scope)

      // Applies the current state synchronously during construction, so the button and label are
      // correct before the asynchronous collector first runs.
      onAuthStateChanged(authenticationState.value)
    }

    /**
     * The button stays clickable until authorization and is then disabled, while the success label
     * appears. The caption is chosen from the flow's current value rather than from newState.
     */
    private fun onAuthStateChanged(newState: AuthState) {
      thisLogger().debug("New auth state: $newState")
      authButton.isEnabled = !newState.hasAuthorized
      authButton.text = when {
        authenticationState.value.hasLoggedIn -> SmlBundle.message("sml.studiobot.onboarding.step1.auth.cta.authorize")
        else -> SmlBundle.message("sml.studiobot.onboarding.step1.auth.cta.login")
      }
      authorizedLabel.isVisible = newState.hasAuthorized
    }
  }
}
