/*
 * Watches the login service's active-user flow and, whenever the active user holds a Gemini login
 * feature, logs out every other stored user who also holds one, then posts one notification naming
 * them. Collection starts once, in the initializer, in the constructor's coroutine scope, unless a
 * system property turns it off. A user counts as in Gemini only if some key of its feature map is
 * a GeminiLoginFeature.
 */
package com.android.studio.ml

import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.GoogleLoginService
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Logs out all other Google users that are logged into Gemini whenever the active user is logged into Gemini.
 */
@Service
class GeminiSingleLoginEnforcer(coroutineScope: CoroutineScope) {
  private val logger = Logger.getInstance(GeminiSingleLoginEnforcer::class.java)

  init {
    // String?.toBoolean is true only for "true" ignoring case, so an unset property leaves the
    // enforcer running.
    if (!System.getProperty(DISABLE_ENFORCER).toBoolean()) {
      GoogleLoginService.getInstance().activeUserFlow
        .onEach { activeUser ->
          if (activeUser != null && isLoggedIntoGemini(activeUser)) {
            logger.info("User logged into Gemini: ${activeUser.email}")
            val allUsers = GoogleLoginService.getInstance().allUsersFlow.value
            // Users are matched by email, so an entry sharing the active user's email is kept;
            // with active a, b in Gemini and c not, only b is logged out.
            val usersToLogOut = allUsers.values.filter { it.email != activeUser.email && isLoggedIntoGemini(it) }
            if (usersToLogOut.isEmpty()) {
              // No-op.
              return@onEach
            }
            usersToLogOut.forEach {
              logger.warn("Logging out ${it.email}")
              GoogleLoginService.getInstance().logOutSingleUser(it)
            }
            showNotification(usersToLogOut)
          }
        }
        .launchIn(coroutineScope)
      logger.info("GeminiSingleLoginEnforcer started")
    } else {
      logger.info("GeminiSingleLoginEnforcer disabled")
    }
  }

  private fun showNotification(usersToLogOut: List<CredentialedUser>) {
    // Joins the emails as an English list, e.g. "a, b, and c".
    val emails =
      when {
        // The flow returns early on an empty list, so this branch is not reached from there.
        usersToLogOut.isEmpty() -> ""
        usersToLogOut.size == 1 -> usersToLogOut.first().email
        else ->
          buildString {
            // The loop stops before the last user, whom the final append adds after "and".
            for (i in 0 until usersToLogOut.size - 1) {
              append(usersToLogOut[i].email)
              append(", ")
            }
            append("and ${usersToLogOut.last().email}")
          }
      }
    val message =
      SmlBundle.message(
        "sml.studiobot.single.login.enforcer.notification.singular.text",
        emails,
      )
    Notifications.Bus.notify(Notification("Gemini", message, NotificationType.INFORMATION))
  }

  /**
   * Only key types matter; the login state values are ignored.
   */
  private fun isLoggedIntoGemini(user: CredentialedUser): Boolean = user.feature2LoginStateMap.keys.any { it is GeminiLoginFeature }

  private companion object {
    /**
     * The system property to disable this enforcer.
     */
    @Deprecated(message = "Only for use during pilot.")
    const val DISABLE_ENFORCER = "studio.disable.gemini.single.login"
  }
}
