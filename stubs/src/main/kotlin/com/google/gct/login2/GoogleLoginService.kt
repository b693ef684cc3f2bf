// Stand-in for the IDE's Google account sign-in: one local account, signed out until a log-in, with a local token; no network, no browser.
// As the IDE's accounts do, the account stays signed in across restarts: its authorized features are kept in the settings' properties.
package com.google.gct.login2

import com.google.api.client.auth.oauth2.BearerToken
import com.google.api.client.json.gson.GsonFactory
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/** An account's access token, an OAuth credential without a refresh token (refreshing it keeps it). */
class Credential(accessToken: String) :
  com.google.api.client.auth.oauth2.Credential(Builder(BearerToken.authorizationHeaderAccessMethod()).setJsonFactory(GsonFactory.getDefaultInstance())) {
  init {
    setAccessToken(accessToken)
  }
}

/** A signed-in account, with the login features it authorized. */
class CredentialedUser(val email: String, val name: String?, val picture: String?, val credential: Credential, val feature2LoginStateMap: Map<LoginFeature, Boolean>)

/** A feature that asks for sign-in on its own behalf, registered on [EP_NAME]. */
abstract class LoginFeature {
  /** The feature's key, e.g. `Gemini`. */
  abstract val key: String

  /** Whether the active account authorized this feature. */
  val isLoggedIn: Boolean get() = GoogleLoginService.getInstance().activeUserFlow.value?.feature2LoginStateMap?.get(this) == true

  @JvmName("isLoggedInNow") fun isLoggedIn() = isLoggedIn

  fun credential(): Credential? = if (isLoggedIn) GoogleLoginService.getInstance().activeUserFlow.value?.credential else null

  companion object {
    val EP_NAME = ExtensionPointName.create<LoginFeature>("com.google.gct.login2.loginFeature")

    /** The registered feature of type [T]. */
    fun getExtensionByKey(key: String): LoginFeature? = EP_NAME.extensionList.firstOrNull { it.key == key }

    inline fun <reified T : LoginFeature> feature(): T = EP_NAME.findExtensionOrFail(T::class.java)
  }
}

/** The IDE's signed-in accounts: [logIn] signs the local account in, [logOutSingleUser] signs an account out, [restore] signs in again the one kept. */
class GoogleLoginService {
  val allUsersFlow = MutableStateFlow<Map<String, CredentialedUser>>(emptyMap())
  val activeUserFlow = MutableStateFlow<CredentialedUser?>(null)
  val isLoggedIn: Boolean get() = activeUserFlow.value != null

  /** Signs the local account in (again), authorizing [features] besides those it had; it becomes the active account. */
  fun logIn(features: Set<LoginFeature>) {
    val had = allUsersFlow.value[LOCAL_EMAIL]?.feature2LoginStateMap.orEmpty()
    val user = CredentialedUser(LOCAL_EMAIL, "Local user", null, Credential("local-" + UUID.randomUUID()), had + features.associateWith { true })
    allUsersFlow.value += LOCAL_EMAIL to user
    activeUserFlow.value = user
    PropertiesComponent.getInstance().setValue(KEPT, user.feature2LoginStateMap.keys.joinToString(",") { it.key })
  }

  fun logOutSingleUser(user: CredentialedUser) {
    allUsersFlow.value -= user.email
    if (activeUserFlow.value?.email == user.email) activeUserFlow.value = null
    if (user.email == LOCAL_EMAIL) PropertiesComponent.getInstance().setValue(KEPT, null)
  }

  /** Signs the local account in again if the last run left it signed in, with the registered features it had authorized. */
  fun restore() {
    val kept = PropertiesComponent.getInstance().getValue(KEPT) ?: return
    logIn(kept.split(',').mapNotNull(LoginFeature::getExtensionByKey).toSet())
  }

  companion object {
    const val LOCAL_EMAIL = "user@localhost"
    private const val KEPT = "com.google.gct.login2.signedInFeatures"

    @JvmStatic fun getInstance(): GoogleLoginService = service()
  }
}
