/*
 * Offers login from the status bar. update reads the current authentication state, hides the
 * action once the user has authorized, and labels it for login or authorization. actionPerformed
 * launches logIn on the injected coroutine scope, so the click does not wait for the login to
 * finish.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoginToStudioBotAction(private val coroutineScope: CoroutineScope) : AnAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val state = Authenticator.current().authenticationState.value
    // A LoggedIn user who has not yet authorized still sees the action, labelled authorize. Any
    // state other than LoggedOut or LoggedIn gets an empty label.
    e.presentation.isEnabledAndVisible = !state.hasAuthorized
    e.presentation.text =
      when (state) {
        is AuthState.LoggedOut ->
          SmlBundle.getMessage("sml.completion.statusBarWidget.loginAction.text.login")
        is AuthState.LoggedIn ->
          SmlBundle.getMessage("sml.completion.statusBarWidget.loginAction.text.authorize")
        else -> ""
      }
  }

  override fun actionPerformed(e: AnActionEvent) {
    coroutineScope.launch { Authenticator.current().logIn() }
  }
}
