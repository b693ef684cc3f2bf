// Stand-in for the IDE's Google accounts settings page: the active account and the login features it authorized, Sign In
// (the local account, authorizing every registered login feature) and Sign Out.
package com.google.gct.login2.settings

import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class GoogleLoginApplicationSettingsConfigurableProvider : ConfigurableProvider() {
  override fun createConfigurable(): Configurable = object : Configurable {
    override fun getDisplayName() = "Google Accounts"
    override fun isModified() = false
    override fun apply() {}

    override fun createComponent(): JComponent {
      val service = GoogleLoginService.getInstance()
      val label = JLabel()
      val signIn = JButton()
      val signOut = JButton("Sign Out")
      fun show() {
        val user = service.activeUserFlow.value
        val authorized = LoginFeature.EP_NAME.extensionList.filter { user?.feature2LoginStateMap?.get(it) == true }.map { it.key }
        label.text = if (user == null) "Not signed in" else "Signed in as ${user.email}, authorized for: ${authorized.joinToString().ifEmpty { "nothing" }}"
        signIn.text = if (user == null) "Sign In" else "Authorize All"
        signIn.isVisible = user == null || authorized.size < LoginFeature.EP_NAME.extensionList.size
        signOut.isVisible = user != null
      }
      signIn.addActionListener { service.logIn(LoginFeature.EP_NAME.extensionList.toSet()); show() }
      signOut.addActionListener { service.activeUserFlow.value?.let(service::logOutSingleUser); show() }
      show()
      return JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(label); add(signIn); add(signOut) }
    }
  }
}
