/*
 * Builds the Swing form of the sign-in page: a logo, then a bordered box holding an intro blurb
 * and a login area. The login area switches between a login button and a "logged in" label with
 * the account email. The panel follows the auth state through a coroutine that applies each new
 * value on the EDT. It also applies the current value synchronously in its constructor, so it is
 * correct before the first emission. Disposing the panel cancels that coroutine.
 */
package com.google.tools.intellij.aiplugin.onboarding

import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.bot.ui.onboarding.OnboardingBoxBorder
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.onClickAction
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import icons.SmlIcons
import java.awt.Component
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class AuthOnboardingPagePanel(
    authenticationState: StateFlow<AuthState>,
    applicationNameProvider: ApplicationNameProvider,
    onAuthenticate: () -> Unit,
    accountProvider: () -> String,
) : JPanel(), Disposable {

  /**
   * Holds one left-hand component, either the login button or the authorized label, with a
   * horizontal gap of 12.
   */
  @VisibleForTesting
  class AuthPanel(onAuthenticate: () -> Unit, private val accountProvider: () -> String) :
      BorderLayoutPanel(12, 0) {

    @VisibleForTesting
    val authButton: JButton =
        JButton(SmlIjBundle.message("aiplugin.onboarding.auth.cta.login")).apply {
          onClickAction(onAuthenticate)
          isOpaque = false
        }

    /**
     * Starts with an empty account argument; the real email is filled in when an authorized state
     * arrives.
     */
    @VisibleForTesting
    val authorizedLabel: JBLabel =
        JBLabel(SmlIjBundle.message("aiplugin.onboarding.auth.logged.in", ""), SmlIcons.Success, SwingConstants.LEFT)
            .apply { iconTextGap = JBUIScale.scale(6) }

    /**
     * Does two things: toggles visibility and puts the matching component into the left slot. In a
     * border layout, adding to the same slot replaces the previous occupant. The method can run
     * repeatedly for the same state with the same result.
     */
    @VisibleForTesting
    fun onAuthStateChanged(newState: AuthState) {
      val loggedIn = newState.hasAuthorized
      authButton.isVisible = !loggedIn
      authorizedLabel.isVisible = loggedIn
      if (loggedIn) {
        authorizedLabel.text = SmlIjBundle.message("aiplugin.onboarding.auth.logged.in", accountProvider())
        addToLeft(authorizedLabel)
      } else {
        addToLeft(authButton)
      }
    }

    /**
     * Shows the login button until the first state is applied.
     */
    init {
      isOpaque = false
      addToLeft(authButton)
    }
  }

  /**
   * Collection runs on the Default dispatcher; the UI work is moved to the EDT by `flowOn` below.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineName(javaClass.simpleName))

  private val logo: JBLabel = JBLabel(SmlIcons.BotAvatarLarge).apply { alignmentX = Component.CENTER_ALIGNMENT }

  /**
   * The label text includes the application name and may contain links; it is copyable and wraps
   * automatically.
   */
  private val introLabel: ResponsiveJBLabel =
      ResponsiveJBLabel {
            isCopyable = true
            isAllowAutoWrapping = true
            val introBlurb =
                SmlIjBundle.message("aiplugin.onboarding.auth.introBlurb.html", applicationNameProvider.applicationName)

            setTextWithLinks(introBlurb)
          }

  private val authPanel: AuthPanel = AuthPanel(onAuthenticate, accountProvider)

  /**
   * The bordered box stacks the intro above the login area with a gap of 10.
   */
  private val mainBox: JPanel =
      JPanel()
          .apply {
            border = OnboardingBoxBorder()
            layout = VerticalListLayout(10, this, false)
            add(introLabel)
            add(authPanel)
          }

  private val rootContainer: JPanel =
      JPanel().apply {
        layout = VerticalListLayout(10, this, false)
        add(mainBox)
      }

  /**
   * A 72-pixel empty top border sits above the logo. The logo and the content container are
   * stacked with a gap of 20.
   */
  init {
    border = JBUI.Borders.emptyTop(72)
    layout = VerticalListLayout(20, this, false)
    add(logo)
    add(rootContainer)
    // `flowOn` applies to the upstream `onEach`, so `onAuthStateChanged` runs on the EDT even
    // though the scope uses Default. Because `StateFlow` replays its current value, the initial
    // state is applied again here.
    authenticationState.onEach { authPanel.onAuthStateChanged(it) }.flowOn(Dispatchers.EDT).launchIn(scope)
    // Applies the current state on the constructing thread so the panel does not show a stale
    // layout before the coroutine first emits.
    authPanel.onAuthStateChanged(authenticationState.value)
  }
  /**
   * Cancels the auth-state collection; after this the panel no longer follows sign-in changes.
   */
  override fun dispose() {
    scope.cancel()
  }
}
