package com.android.studio.ml.enterprise.login

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service

/** The parent of the login page's controller: it ends with the application. */
@Service(Service.Level.APP)
class LoginPageProviderDisposable : Disposable {
  override fun dispose() {}
}
