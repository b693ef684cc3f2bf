/*
 * Offers logout from the status bar. update shows the action only when the authenticator allows
 * logout there and reports a logged-in user, and labels it with that user's email. actionPerformed
 * runs logOut asynchronously on the injected coroutine scope.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LogoutAction(private val coroutineScope: CoroutineScope) : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    coroutineScope.launch { Authenticator.current().logOut() }
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isEnabledAndVisible()
    // The label is built only when the action is shown, so the email is looked up only for a
    // logged-in user.
    if (e.presentation.isEnabledAndVisible) {
      e.presentation.text =
        SmlBundle.message(
          "sml.completion.statusBarWidget.logoutAction.text",
          Authenticator.current().getUserInfo().email,
        )
    }
  }

  internal fun isEnabledAndVisible(): Boolean =
    Authenticator.current().shouldShowLogOutInStatusBar() && Authenticator.current().isLoggedIn()
}
