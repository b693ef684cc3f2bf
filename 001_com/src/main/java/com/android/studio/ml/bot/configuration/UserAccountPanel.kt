package com.android.studio.ml.bot.configuration

import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.AvatarType
import com.android.studio.ml.bot.ui.ProfilePicture
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ex.Settings
import com.intellij.ui.HoverHyperlinkLabel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent
import kotlinx.coroutines.CoroutineScope

/**
 * A panel that shows user information like:
 *  - avatar
 *  - email address / signed out
 *  - link to log in / authorize.
 */
class UserAccountPanel(disposable: Disposable, val scope: CoroutineScope) : JPanel() {

  // Tracks UI state
  private var authState: Authenticator.AuthState = Authenticator.AuthState.LoggedOut
  /**
   * Starts hidden because the panel begins in the logged-out state; only showLoggedIn and
   * showAuthorized make it visible.
   */
  private val profilePicture = ProfilePicture(16, disposable, scope).apply { isVisible = false }
  private val pictureLabelGap = Box.createHorizontalStrut(6)
  /**
   * Scaled so the icon-to-text spacing follows the IDE's HiDPI scale factor.
   */
  private val label = JBLabel().apply{ iconTextGap = JBUIScale.scale(6) }
  private val labelCtaGap = Box.createHorizontalStrut(10)
  private val accountSettingsLabel = HoverHyperlinkLabel(SmlBundle.message("sml.studiobot.settings.userAccount.label.cta.logIn"))

  init {
    layout = BoxLayout(this, BoxLayout.X_AXIS)
    add(profilePicture)
    add(pictureLabelGap)
    add(label)
    add(labelCtaGap)
    add(accountSettingsLabel)

    // Brings every widget in line with the initial LoggedOut authState, so the panel is consistent
    // before any state update arrives.
    showLoggedOut()

    accountSettingsLabel.addHyperlinkListener { e ->
      if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
        navigateToGoogleAccountConfigurable()
      }
    }
  }

  /**
   * The data context is read only after super.addNotify(), once the panel is attached to a
   * component hierarchy.
   */
  override fun addNotify() {
    super.addNotify()

    // Only show a link to the Google Account configurable if the user is logged out
    // and that configurable is available.
    if (!Authenticator.current().isLoggedIn()) {
      val dataContext = DataManager.getInstance().getDataContext(this)
      val allSettings = Settings.KEY.getData(dataContext)

      // A null Settings or a missing configurable hides the link. When logged in, visibility is
      // left as the show methods set it.
      accountSettingsLabel.isVisible =
        allSettings?.find(GOOGLE_LOGIN_CONFIGURABLE_ID) != null
    }
  }

  private fun navigateToGoogleAccountConfigurable() {
    // Looks up the Google Sign In configurable by its string id and selects it if present.
    val dataContext = DataManager.getInstance().getDataContext(this)
    val allSettings = Settings.KEY.getData(dataContext)
    // Does nothing if no Settings or no matching configurable is found.
    allSettings?.find(GOOGLE_LOGIN_CONFIGURABLE_ID)?.let { allSettings.select(it) }
  }

  fun showLoggedOut() {
    authState = Authenticator.AuthState.LoggedOut

    // Hide avatar
    profilePicture.isVisible = false
    // The gap is hidden with the avatar so the label sits flush at the start.
    pictureLabelGap.isVisible = false

    // Show "Not logged in"
    label.icon = null
    label.text = SmlBundle.message("sml.studiobot.settings.userAccount.label.loggedOut")

    // Show sign in link
    labelCtaGap.isVisible = true
    accountSettingsLabel.text =
      SmlBundle.message("sml.studiobot.settings.userAccount.label.cta.logIn")
    accountSettingsLabel.isVisible = true
  }

  fun showLoggedIn(userInfo: Authenticator.UserInfo) {
    authState = Authenticator.AuthState.LoggedIn(userInfo)

    // Show avatar
    profilePicture.avatarType = AvatarType.User
    profilePicture.isVisible = true
    pictureLabelGap.isVisible = true

    // Show "Logged in as <email>"
    label.icon = null
    label.text = SmlBundle.message("sml.studiobot.settings.userAccount.label.loggedIn", userInfo.email)

    // Show authorize link
    labelCtaGap.isVisible = true
    accountSettingsLabel.text =
      SmlBundle.message("sml.studiobot.settings.userAccount.label.cta.authorize")
    accountSettingsLabel.isVisible = true
  }

  fun showAuthorized(userInfo: Authenticator.UserInfo) {
    authState = Authenticator.AuthState.Authorized(userInfo)

    // Show avatar
    profilePicture.avatarType = AvatarType.User
    profilePicture.isVisible = true
    pictureLabelGap.isVisible = true

    // Show "Using <email>"
    label.icon = null
    label.text = SmlBundle.message("sml.studiobot.settings.userAccount.label.authorized", userInfo.email)

    // Hide sign-in/out CTA
    labelCtaGap.isVisible = false
    // The gap is hidden too, so no trailing space is left after the label.
    accountSettingsLabel.isVisible = false
  }


  companion object {
    /**
     * Must equal the id that Settings.find matches; if it differs, the link is hidden and clicking
     * it does nothing.
     */
    private const val GOOGLE_LOGIN_CONFIGURABLE_ID: String =
      "com.google.gct.login2.settings.GoogleLoginApplicationSettingsConfigurableProvider"
  }
}
