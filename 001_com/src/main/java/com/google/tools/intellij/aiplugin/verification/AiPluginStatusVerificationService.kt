/*
 * Watches the authenticator's state flow and asks the notification service to prompt a login
 * whenever a state arrives without authorization, and also offers a one-off check that the user is
 * authorized and has a CAIC project id. Nothing is watched until startAuthStateListener is called.
 * The listener's job runs in the injected scope, so it stops when that scope is cancelled.
 */
package com.google.tools.intellij.aiplugin.verification

import com.android.studio.ml.Authenticator
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Service
class AiPluginStatusVerificationService(private val scope: CoroutineScope) {
  /**
   * Authenticator.current() is read once when the service is built, and both the listener and
   * verifyLoginAndProjectState use that same instance.
   */
  private val authenticator = Authenticator.current()
  private val logger = Logger.getInstance(AiPluginStatusVerificationService::class.java)

  /**
   * Listens for authentication state changes and notifies the user if they have not yet authenticated.
   */
  fun startAuthStateListener() {
    logger.debug("Initialized authstate listener via AiPluginStatusVerificationService")
    // onEach sits upstream of flowOn(Dispatchers.EDT), so each state, repeats included, is checked
    // on the EDT.
    authenticator.authenticationState.onEach {
      verifyLoginStateAndNotify(it)
    }.flowOn(Dispatchers.EDT).launchIn(scope)
  }

  fun verifyLoginStateAndNotify(authstate: Authenticator.AuthState) {
    if (!authstate.hasAuthorized) {
      AiPluginNotificationService.getInstance().notifyLogin()
    }
  }

  /**
   * Return true if the user is logged in and the project is assigned a CAIC project id.
   */
  fun verifyLoginAndProjectState(): Boolean {
    // Returns false without consulting CaicProjectService when unauthorized; when authorized, a
    // null caicProjectId value still gives false.
    val authstate = authenticator.isAuthorized()
    if (authstate) {
      val projectId = service<CaicProjectService>().caicProjectId.value
      return (projectId != null)
    }
    return false
  }

  companion object {
    fun getInstance(): AiPluginStatusVerificationService = service<AiPluginStatusVerificationService>()
  }
}
