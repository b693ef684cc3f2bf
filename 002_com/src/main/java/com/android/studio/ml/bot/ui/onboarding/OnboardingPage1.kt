/*
 * Builds the first onboarding page. A bordered box holds an intro text, an account-requirement
 * label, a sign-in panel and a hidden geolock error banner, and a disclaimer notice sits below it.
 * The authentication and geolock flows are collected on the EDT in a child coroutine scope. They
 * update the label text, the nested AuthPanel's button and the banner's visibility. AuthPanel
 * publishes whether the user has authorized through its own state flow, and canProceed combines
 * that with the geolock flow. Disposal disposes the page's Disposable and cancels the scope, which
 * stops those collectors.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.BannerPanel
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.geolock.GeolockChecker
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.createChildScope
import com.android.studio.ml.util.onClickAction
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ScalableIcon
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.components.BorderLayoutPanel
import icons.SmlIcons
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class OnboardingPage1(
  authenticationState: StateFlow<Authenticator.AuthState>,
  private val geolockState: Flow<GeolockChecker.GeolockState>,
  parentDisposable: Disposable,
  parentScope: CoroutineScope,
  onAuthenticate: () -> Unit,
) : JPanel(), OnboardingPage {

  /**
   * Registered under the parent, so it is disposed along with the parent even if dispose() here is
   * never called; the geolock banner is tied to it.
   */
  private val disposable = Disposer.newDisposable("OnboardingPage1").also { Disposer.register(parentDisposable, it) }

  /**
   * This child scope owns every collector launched by the page and by its AuthPanel, so cancelling
   * it in dispose() stops all of them.
   */
  private val scope = parentScope.createChildScope("OnboardingPage1")

  private val introLabel =
    ResponsiveJBLabel {
        isCopyable = true
        allowAutoWrapping = true
        // A non-null HTML welcome text from the active provider replaces the bundled intro blurb.
        val welcomeTextOverride = ModelProvider.activeModelProvider().getWelcomeTextHtmlOverride()
        val text =
          welcomeTextOverride?.wrapHtmlBody()
            ?: SmlBundle.message("sml.studiobot.onboarding.step1.introBlurb.html")
        setTextWithLinks(text)
      }

  /**
   * Starts with the logged-out wording; onAuthStateChanged replaces it once the auth flow is
   * collected.
   */
  private val authRequiredLabel = JBLabel(
    SmlBundle.message("sml.studiobot.onboarding.step1.accountRequirement.html")
  )

  /**
   * Stays hidden until the geolock flow reports Blocked.
   */
  private val geolockNoticeBanner =
    BannerPanel.createErrorVariant(
        disposable = disposable,
        text = SmlBundle.message("sml.studiobot.onboarding.step1.auth.geoLocked.label.html"),
      )
      .apply { isVisible = false }
  private val authPanel = AuthPanel(authenticationState, scope, onAuthenticate)

  private val mainBox =
    JPanel().apply {
      layout = VerticalListLayout(10, this, false)
      border = OnboardingBoxBorder()
      add(introLabel)
      add(authRequiredLabel)
      add(authPanel)
      add(geolockNoticeBanner)
    }

  private val disclaimerPanel =
    BannerPanel.createNoticeVariant(
        disposable = parentDisposable,
        text = SmlBundle.message("sml.studiobot.onboarding.step1.disclaimer.html"),
        icon = AllIcons.Actions.QuickfixOffBulb as ScalableIcon,
      )
      .apply {
        alignmentX = CENTER_ALIGNMENT
        setPaddingInsets(JBInsets.create(12, 12))
      }

  init {
    layout = VerticalListLayout(10, this, false)
    add(mainBox)
    add(disclaimerPanel)

    // There is no direct initial call, so the banner stays hidden until the first geolock value
    // arrives.
    geolockState
      .onEach { onGeolockStateChange(it) }
      .flowOn(Dispatchers.EDT)
      .launchIn(scope)

    authenticationState
      .onEach { onAuthStateChanged(it) }
      .flowOn(Dispatchers.EDT)
      .launchIn(scope)
  }

  /**
   * Each read builds a new combined flow, and it emits only after both inputs have emitted. For
   * example, auth true with NotBlocked gives true, while Blocked or any other geolock state gives
   * false.
   */
  override val canProceed: Flow<Boolean>
    get() =
      authPanel.canProceed.combine(geolockState) { authPanelCanProceed, geolockState ->
        authPanelCanProceed && geolockState == GeolockChecker.GeolockState.NotBlocked
      }

  /**
   * Disposing first releases the banner's resources; cancelling the scope keeps the collectors
   * from touching the components afterward.
   */
  override fun dispose() {
    disposable.dispose()
    scope.cancel("Disposing...")
  }

  private fun onGeolockStateChange(newState: GeolockChecker.GeolockState) {
    // Only Blocked shows the banner; every other state hides it.
    geolockNoticeBanner.isVisible = newState == GeolockChecker.GeolockState.Blocked
  }

  private fun onAuthStateChanged(newState: Authenticator.AuthState) {
    authRequiredLabel.text =
      if (newState == Authenticator.AuthState.LoggedOut) {
        SmlBundle.message("sml.studiobot.onboarding.step1.accountRequirement.html")
      } else {
        SmlBundle.message("sml.studiobot.onboarding.step1.authRequirement.html")
      }
  }

  private class AuthPanel(
    authenticationState: StateFlow<Authenticator.AuthState>,
    scope: CoroutineScope,
    onAuthenticate: () -> Unit,
  ) : BorderLayoutPanel(12, 0) {

    /**
     * Starts false, so the page cannot proceed until a state with hasAuthorized is handled.
     */
    private val _canProceed = MutableStateFlow(false)

    val canProceed = _canProceed.asStateFlow()

    private val authButton =
      JButton(SmlBundle.message("sml.studiobot.onboarding.step1.auth.cta.login")).apply {
        onClickAction(onAuthenticate)
        isOpaque = false
      }

    private val authorizedLabel =
      JBLabel(
          SmlBundle.message("sml.studiobot.onboarding.step1.auth.authorized"),
          SmlIcons.Success,
          SwingConstants.LEFT,
        )
        .apply {
          isVisible = false
          iconTextGap = JBUIScale.scale(6)
        }

    init {
      isOpaque = false
      addToLeft(authButton)
      addToCenter(authorizedLabel)

      authenticationState
        .onEach { onAuthStateChanged(it) }
        .flowOn(Dispatchers.EDT)
        .launchIn(scope)

      // Applies the current value on the constructing thread, so the button and label are correct
      // before the collector's first emission is handled.
      onAuthStateChanged(authenticationState.value)
    }

    private fun onAuthStateChanged(newState: Authenticator.AuthState) {
      thisLogger().debug("New auth state: $newState")

      authButton.isEnabled = !newState.hasAuthorized

      authButton.text =
        if (Authenticator.current().authenticationState.value.hasProfileInfo) {
          SmlBundle.message("sml.studiobot.onboarding.step1.auth.cta.authorize")
        } else {
          SmlBundle.message("sml.studiobot.onboarding.step1.auth.cta.login")
        }

      authorizedLabel.isVisible = newState.hasAuthorized

      // tryEmit on a MutableStateFlow does not fail, and collectors skip a value equal to the
      // previous one.
      _canProceed.tryEmit(newState.hasAuthorized)
    }
  }
}
